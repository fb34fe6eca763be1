package com.solrafen.snappii.ui.view.advanced.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The points of one geotracking session's route.
 */
class RouteResponse {

    private final LatLng[] route;
    private final String sessionId;

    /**
     * Keeps the array it is given, and getRoute returns that same array, so changes made through
     * either show in both.
     */
    RouteResponse(LatLng[] route, String sessionId) {
        this.route = route;
        this.sessionId = sessionId;
    }

    public LatLng[] getRoute() {
        return route;
    }

    public String getSessionId() {
        return sessionId;
    }
}
