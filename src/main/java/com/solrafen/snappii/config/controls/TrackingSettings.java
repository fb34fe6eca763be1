/*
 * Reads three optional route display settings from JSON. Any absent key keeps its current value,
 * so repeated calls merge. Both flags become true only for the integer 1, and refreshRate stays 0
 * until it is set.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class TrackingSettings {
    private boolean enableRoutes;
    private long refreshRate;
    private boolean differentColor;

    public void fromJson(JsonObject json) {
        if (json.has("enableRoutes")) {
            enableRoutes = json.get("enableRoutes").getAsInt() == 1;
        }
        if (json.has("refreshRate")) {
            refreshRate = json.get("refreshRate").getAsLong();
        }
        if (json.has("differentColor")) {
            differentColor = json.get("differentColor").getAsInt() == 1;
        }
    }

    public boolean isEnableRoutes() {
        return enableRoutes;
    }

    public long getRefreshRate() {
        return refreshRate;
    }

    public boolean isDifferentColors() {
        return differentColor;
    }
}
