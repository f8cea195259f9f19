/*
 * Shows walking guidance from the person's position to the vehicle's. Both points come from the
 * starting intent, onCreate asks the shared navigator to plan the route, and
 * onCalculateRouteSuccess starts GPS guidance once the route exists. onDestroy tears down the
 * view, stops guidance and releases the navigator.
 */
package com.galravio.bycl.activity;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.NaviType;
import com.amap.api.navi.model.NaviLatLng;

/**
 * 从人的位置步行导航到车辆的位置
 */
public class GPSNaviActivity extends Activity implements AMapNaviListener {

    private AMapNaviView mAMapNaviView;
    private AMapNavi mAMapNavi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LatLng peoLatLng = getIntent().getParcelableExtra("peoLatLng");
        // The two keys differ in case (peoLatLng, vehLatlng); a missing extra gives null, and the
        // coordinate reads below then throw.
        LatLng vehLatLng = getIntent().getParcelableExtra("vehLatlng");
        mAMapNaviView = new AMapNaviView(this);
        mAMapNaviView.onCreate(savedInstanceState);
        setContentView(mAMapNaviView);

        mAMapNavi = AMapNavi.getInstance(getApplicationContext());
        mAMapNavi.addAMapNaviListener(this);
        mAMapNavi.calculateWalkRoute(new NaviLatLng(peoLatLng.latitude, peoLatLng.longitude),
                new NaviLatLng(vehLatLng.latitude, vehLatLng.longitude));
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        mAMapNavi.startNavi(NaviType.GPS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAMapNaviView.onDestroy();
        mAMapNavi.stopNavi();
        mAMapNavi.destroy();
    }
}
