// Stand-in for Google Maps' CircleOptions: what a new circle is made with.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    /**
     * This defaults to 0, fully transparent, where the real default stroke is black.
     */
    int strokeColor;
    int fillColor;
    float strokeWidth = 10;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
