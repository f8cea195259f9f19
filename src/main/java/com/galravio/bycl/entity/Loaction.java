/*
 * Plain result holder pairing a status flag and message with a coordinate.
 */
package com.galravio.bycl.entity;

public class Loaction {
    public int flag;
    public String msg;
    public LatLon data;

    public static class LatLon {
        public double lat;
        public double lon;
    }
}
