/*
 * Filter predicate that accepts a new location only when the location utils judge it better than
 * the one saved in preferences. The stored value is read again on each call.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.utils.LocationUtils;

import rx.functions.Func1;

class BetterLocation implements Func1<Location, Boolean> {

    private final AppPrefs appPrefs;

    public BetterLocation(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
    }

    @Override
    public Boolean call(Location location) {
        return LocationUtils.isBetterLocation(location, appPrefs.getCurrentLocation());
    }
}
