/* Stand-in for AMap's navigation SDK (not to be had here): hears that a route is planned. */
package com.amap.api.navi;

public interface AMapNaviListener {
    void onCalculateRouteSuccess(int[] routeIds);
}
