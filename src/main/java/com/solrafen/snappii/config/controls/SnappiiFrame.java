/*
 * A serializable rectangle of four doubles. It has no setters, so a frame made with the
 * four-argument constructor keeps its values; the no-argument one gives all zeros.
 */
package com.solrafen.snappii.config.controls;

import java.io.Serializable;

/**
 * Where a control sits on its page, in the app definition's canvas units.
 */
public class SnappiiFrame implements Serializable {

    private static final long serialVersionUID = 3212862262180851064L;

    private double top;
    private double left;
    private double width;
    private double height;

    public SnappiiFrame() {
    }

    /**
     * Arguments come as top, left, width, height, but toString prints left first: SnappiiFrame(10,
     * 20, 100, 40) prints "[20.0, 10.0, 100.0, 40.0]".
     */
    public SnappiiFrame(double top, double left, double width, double height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "[" + left + ", " + top + ", " + width + ", " + height + "]";
    }
}
