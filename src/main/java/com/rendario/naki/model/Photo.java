package com.rendario.naki.model;

/**
 * A photo of a point of interest; the same fields as a town's photo.
 */
public class Photo extends Photos {
}
