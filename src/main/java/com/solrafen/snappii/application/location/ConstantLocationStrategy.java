/*
 * Location strategy for a fixed, stored location. Permission checks emit nothing, subscribing to
 * updates does nothing, and a single update emits whatever location preferences currently hold.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;

import rx.Observable;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class ConstantLocationStrategy extends AbstractLocationStrategy {

    public ConstantLocationStrategy(AppPrefs prefs) {
        super(prefs);
    }

    @Override
    public Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity) {
        // Completes at once without emitting any value.
        return Observable.empty();
    }

    @Override
    public void subscribeToUpdates() {
    }

    @Override
    public void unsubscribeToUpdates() {
    }

    @Override
    public Observable<Location> singleUpdate() {
        return Observable.just(getLocation());
    }
}
