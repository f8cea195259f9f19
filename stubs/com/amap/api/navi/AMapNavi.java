/*
 * Stand-in for AMap's navigation SDK (a navigation engine on native code and AMap's servers,
 * not to be had here). It plans a straight route from start to end and keeps the guidance state.
 */
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private AMapNaviPath naviPath;
    private int naviType = -1;

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        listeners.add(listener);
    }

    /**
     * Plans the route and calls each listener before returning; the real SDK plans on AMap's
     * servers and reports success later.
     */
    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        float[] length = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), length);
        naviPath = new AMapNaviPath(from, to, Math.round(length[0]));
        for (AMapNaviListener listener : new ArrayList<>(listeners)) {
            listener.onCalculateRouteSuccess(new int[]{0});
        }
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    public boolean startNavi(int naviType) {
        if (naviPath == null) {
            return false;
        }
        this.naviType = naviType;
        return true;
    }

    public int getNaviType() {
        return naviType;
    }

    public void stopNavi() {
        naviType = -1;
    }

    public void destroy() {
        synchronized (AMapNavi.class) {
            instance = null;
        }
    }
}
