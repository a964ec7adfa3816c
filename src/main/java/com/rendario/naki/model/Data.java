package com.rendario.naki.model;

import java.util.ArrayList;

/**
 * Reply of getAllTowns: every town with its texts, timeline and photos.
 */
public class Data {
    public ArrayList<Town> towns = new ArrayList<>();
}
