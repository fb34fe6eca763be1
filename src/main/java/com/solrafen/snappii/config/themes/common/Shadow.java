/*
 * Shadow settings read by Gson: a colour and an offset dx, dy as doubles; a missing key leaves
 * null or 0.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

public class Shadow {
    @SerializedName("color")
    private Color color;
    @SerializedName("dx")
    private double dx;
    @SerializedName("dy")
    private double dy;

    public Color getColor() {
        return color;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }
}
