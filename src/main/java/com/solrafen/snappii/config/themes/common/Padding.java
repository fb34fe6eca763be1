/*
 * Four insets, filled either by Gson from the keys top, right, bottom and left, or by the
 * four-argument constructor, whose argument order runs clockwise from top.
 */
package com.solrafen.snappii.config.themes.common;

import com.google.gson.annotations.SerializedName;

public class Padding {
    @SerializedName("top")
    private int top;
    @SerializedName("right")
    private int right;
    @SerializedName("bottom")
    private int bottom;
    @SerializedName("left")
    private int left;

    /**
     * Gives all four insets 0; Gson can build through it and then set the fields from the JSON.
     */
    public Padding() {
    }

    public Padding(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }
}
