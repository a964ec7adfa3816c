/*
 * Holds one point of interest on a route: its title, GPS text, coordinates, description, and lists
 * of photos, videos and models.
 */
package com.rendario.naki.model;

import java.util.ArrayList;

/**
 * A point of interest on a route.
 */
public class Poi {
    public int id;
    public String title;
    public String gps;
    public double lat;
    public double lng;
    public String description;
    public ArrayList<Photo> photos = new ArrayList<>();
    public ArrayList<String> videos = new ArrayList<>();
    public ArrayList<String> models = new ArrayList<>();
}
