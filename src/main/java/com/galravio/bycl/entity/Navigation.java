/*
 * Plain holder for a navigation target, given as one coordinate.
 */
package com.galravio.bycl.entity;

public class Navigation {
    public Loaction.LatLon toPosition;
}
