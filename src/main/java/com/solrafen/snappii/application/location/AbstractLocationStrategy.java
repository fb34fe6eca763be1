/*
 * Base for location strategies that keeps the current location, the address and the distance unit
 * in app preferences, so every read returns what was last stored there. Subclasses decide how a
 * location arrives and write it through the protected setters.
 */
package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;

public abstract class AbstractLocationStrategy implements LocationStrategy {
    protected AppPrefs appPrefs;

    public AbstractLocationStrategy(AppPrefs prefs) {
        appPrefs = prefs;
    }

    @Override
    public void initLocation(Location currentLocation, Address currentAddress) {
        // The location and the address are replaced together in preferences.
        appPrefs.setCurrentLocation(currentLocation);
        appPrefs.setCurrentAddress(currentAddress);
    }

    @Override
    public Location getLocation() {
        return appPrefs.getCurrentLocation();
    }

    @Override
    public Address getAddress() {
        return appPrefs.getCurrentAddress();
    }

    @Override
    public String getDistanceUnits() {
        return appPrefs.getDistanceUnit();
    }

    @Override
    public void setDistanceUnits(String units) {
        appPrefs.setDistanceUnit(units);
    }

    protected void setLocation(Location location) {
        appPrefs.setCurrentLocation(location);
    }

    protected void setAddress(Address address) {
        appPrefs.setCurrentAddress(address);
    }

}
