/* Stand-in for AMap's navigation SDK (not to be had here): a planned route. */
package com.amap.api.navi.model;

public class AMapNaviPath {
    private final NaviLatLng startPoint;
    private final NaviLatLng endPoint;
    private final int allLength;

    public AMapNaviPath(NaviLatLng startPoint, NaviLatLng endPoint, int allLength) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.allLength = allLength;
    }

    public NaviLatLng getStartPoint() {
        return startPoint;
    }

    public NaviLatLng getEndPoint() {
        return endPoint;
    }

    public int getAllLength() {
        return allLength;
    }
}
