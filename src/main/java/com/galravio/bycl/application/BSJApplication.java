/*
 * Keeps the running Application in a static field for code that has no Context, and calls
 * x.Ext.init with it at startup.
 */
package com.galravio.bycl.application;

import android.app.Application;

import org.xutils.x;

public class BSJApplication extends Application {

    public static BSJApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        x.Ext.init(this);
    }
}
