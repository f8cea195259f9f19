/* Stand-in for AMap's navigation SDK (not to be had here): kinds of guidance. */
package com.amap.api.navi;

public class NaviType {
    public static final int GPS = 1;
}
