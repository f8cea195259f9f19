/*
 * Shows a long toast from any thread by posting it to the main looper. It uses the application as
 * Context, so no activity is needed.
 */
package com.galravio.bycl.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galravio.bycl.application.BSJApplication;

public class ToastUtil {

    public static void showLong(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BSJApplication.application, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
