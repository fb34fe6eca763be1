// Stand-in for Google Maps' Projection: Web Mercator between LatLng and the map view's pixels, from the camera
// (its target at the view's centre; tilt and bearing are not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float tileSize) {
        this.target = camera.target;
        this.worldSize = tileSize * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - worldY) * 2 * Math.PI)) - Math.PI / 2);
    }

    public Point toScreenLocation(LatLng location) {
        double x = (worldX(location.longitude) - worldX(target.longitude)) * worldSize + width / 2.0;
        double y = (worldY(location.latitude) - worldY(target.latitude)) * worldSize + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * Longitude is not wrapped here, so points past the antimeridian give values beyond ±180.
     */
    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = worldY(target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitude(y), x * 360 - 180);
    }
}
