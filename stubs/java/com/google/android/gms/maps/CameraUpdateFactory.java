// Stand-in for Google Maps' CameraUpdateFactory: makes the camera moves the map stand-in applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, width, height, tileSize) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, width, height, tileSize) ->
                new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, width, height, tileSize) ->
                new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    // Fits the bounds in the map view's own size
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, tileSize) ->
                fit(current, bounds, width, height, padding, tileSize));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate((current, mapWidth, mapHeight, tileSize) ->
                fit(current, bounds, width, height, padding, tileSize));
    }

    private static CameraPosition fit(CameraPosition current, LatLngBounds bounds, int width, int height,
                                      int padding, float tileSize) {
        if (bounds.southwest == null) {
            return current;
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        float zoom = current.zoom;
        int innerWidth = width - 2 * padding;
        int innerHeight = height - 2 * padding;
        // With no room left after padding, the zoom stays as it was here, where the real map
        // rejects a bounds update on a map that has no size.
        if (innerWidth > 0 && innerHeight > 0) {
            double scale = Math.min(innerWidth / ((east - west) * tileSize), innerHeight / ((south - north) * tileSize));
            zoom = (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
        }
        return new CameraPosition(center, zoom, current.tilt, current.bearing);
    }
}
