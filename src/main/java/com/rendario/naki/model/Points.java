package com.rendario.naki.model;

/**
 * One point of a route's GPX track.
 */
public class Points {
    public double lat;
    public double lng;

    /**
     * Made from a trkpt element's lat and lon attributes; an unreadable one gives 0.
     */
    public Points(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
