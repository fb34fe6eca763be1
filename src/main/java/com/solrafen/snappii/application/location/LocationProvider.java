/*
 * Holds one process-wide location strategy chosen at init from the use-current-location
 * preference: a saved current location strategy when it is on, and a constant one otherwise.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;

import com.solrafen.snappii.preferences.AppPrefs;

public class LocationProvider {
    private static LocationStrategy STRATEGY;

    public static synchronized void init(Context context, AppPrefs prefs) {
        STRATEGY = prefs.getUseCurrentLocation() ? new SavedCurrentLocationStrategy(context, prefs) : new ConstantLocationStrategy(prefs);
    }

    public static LocationStrategy getStrategy() {
        // Reading the strategy before init throws instead of returning null.
        if (STRATEGY == null) {
            synchronized (LocationStrategy.class) {
                if (STRATEGY == null) {
                    throw new IllegalStateException("LocationStrategy is not initialized. Call init first");
                }
            }
        }
        return STRATEGY;
    }
}
