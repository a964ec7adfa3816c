package com.rendario.naki.model;

import java.util.ArrayList;

/**
 * A town as the server sends it. lat and lng are parsed from gps by MapsActivity.
 */
public class Town {
    public int id;
    public String title;
    /**
     * Parsed the same way as a route's gps; "unknownN, 15.832800E" gives lat 0.
     */
    public String gps;
    public double lat;
    public double lng;
    public ArrayList<Route> routes = new ArrayList<>();
    public String short_historical_description;
    public String historical_description;
    public ArrayList<Timeline> timeline = new ArrayList<>();
    public ArrayList<Photos> photos = new ArrayList<>();
    public String sources_and_literature;
}
