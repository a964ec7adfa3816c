package com.rendario.naki.model;

/**
 * One entry of a town's timeline.
 */
public class Timeline {
    /**
     * Shown as the year, a newline, then the description, for example "1225\nFirst record of the
     * town.".
     */
    public int year;
    public String description;
}
