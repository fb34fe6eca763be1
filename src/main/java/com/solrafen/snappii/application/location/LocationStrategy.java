/*
 * Contract for location handling: seeding the current location and address and reading them back,
 * distance units, a permission-checking observable for an activity, starting and stopping updates,
 * and a one-shot location observable.
 */
package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import rx.Observable;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public interface LocationStrategy {
    void initLocation(Location currentLocation, Address currentAddress);

    Location getLocation();

    Address getAddress();

    String getDistanceUnits();

    void setDistanceUnits(String units);

    Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity);

    void subscribeToUpdates();

    void unsubscribeToUpdates();

    Observable<Location> singleUpdate();
}
