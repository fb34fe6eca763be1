// Stand-in for Google Maps' Marker: a marker kept by the map stand-in, removed from it by remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private boolean visible = true;

    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        title = options.title;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
