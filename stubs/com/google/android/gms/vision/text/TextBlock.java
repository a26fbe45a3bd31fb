/*
 * Stand-in for com.google.android.gms.vision.text.TextBlock (play-services-vision).
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

/**
 * Unlike the library's, it lacks lines and corners.
 */
public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    public TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
