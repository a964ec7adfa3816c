package com.rendario.naki.model;

import android.graphics.Bitmap;

/**
 * A photo of a town: its caption and the image's URL. bitmap keeps the downloaded image.
 */
public class Photos {
    public String title;
    public String file;
    /**
     * transient keeps the image out of serialized JSON; the tests expect it to stay set, so
     * reopening Photos needs no second download.
     */
    public transient Bitmap bitmap;
}
