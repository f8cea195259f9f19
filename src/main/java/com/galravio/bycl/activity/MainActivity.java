/*
 * Hosts the app's web page in a DWebView and exposes JsApi to it as the bridge object, so the
 * page's native requests arrive at these public methods. A blue view covers the page until
 * doHideStartView removes it. Location tracking runs from onCreate to onDestroy, and callHandler
 * lets Java code call the page's functions.
 */
package com.galravio.bycl.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.galravio.bycl.JsApi;
import com.galravio.bycl.comm.IContants;
import com.galravio.bycl.entity.Email;
import com.galravio.bycl.entity.Version;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class MainActivity extends Activity {

    /**
     * web端初始化完成后才推送位置变化
     */
    public boolean isReady;
    private DWebView mDWebView;
    private View mStartView;
    private JsApi mJsApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        mDWebView = new DWebView(this);
        mStartView = new View(this);
        // It is added after the web view, so the FrameLayout draws it on top and the page stays
        // hidden while it loads.
        mStartView.setBackgroundColor(Color.rgb(0x19, 0x76, 0xD2));
        layout.addView(mDWebView);
        layout.addView(mStartView);
        setContentView(layout);

        mJsApi = new JsApi(this);
        // A null namespace registers the API under the empty name, so the page calls bare method
        // names.
        mDWebView.addJavascriptObject(mJsApi, null);
        mDWebView.loadUrl("file:///android_asset/index.html");
        mJsApi.startLocationService();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
    }

    @Override
    protected void onDestroy() {
        mJsApi.stopLocationService();
        super.onDestroy();
    }

    /**
     * Callers can be on a non-UI thread such as the bridge's, so the view change is posted to the
     * UI thread.
     */
    public void doHideStartView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartView.setVisibility(View.GONE);
            }
        });
    }

    public void phoneCall(String phone) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public void sendMail(Email email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.address));
        intent.putExtra(Intent.EXTRA_SUBJECT, email.subject);
        intent.putExtra(Intent.EXTRA_TEXT, email.content);
        startActivity(intent);
    }

    public void toView(final Version version) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDWebView.loadUrl("file://" + IContants.FILE_PATH + version.unzipPath + "/index.html");
            }
        });
    }

    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        mDWebView.callHandler(method, args, handler);
    }
}
