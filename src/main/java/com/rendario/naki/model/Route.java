package com.rendario.naki.model;

import java.util.ArrayList;

/**
 * A route of a town. trip is filled from the route's GPX track, not from the server.
 */
public class Route {
    public int id;
    public String title;
    public String gps;
    public double lat;
    public double lng;
    public String description;
    public ArrayList<Poi> pois = new ArrayList<>();
    /**
     * Empty when the route has no GPX track; the map then gets a line with no points and a "No
     * data for trace" toast.
     */
    public ArrayList<Points> trip = new ArrayList<>();
}
