/*
 * Border settings read by Gson: a colour plus width and corner radius as doubles; a missing key
 * leaves the colour null and the numbers 0.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

public class Border {
    @SerializedName("color")
    private Color color;
    @SerializedName("width")
    private double width;
    @SerializedName("radius")
    private double radius;

    public Color getColor() {
        return color;
    }

    public double getWidth() {
        return width;
    }

    public double getRadius() {
        return radius;
    }
}
