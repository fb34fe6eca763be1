/*
 * Passes each location from an update stream to every listener in a shared list. On error it
 * reports the error to every listener before unsubscribing.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import java.util.List;

import rx.Subscriber;

class LocationSubscriber extends Subscriber<Location> {
    /**
     * The stored list is the provider's own list, not a copy, so later additions and removals are
     * seen here.
     */
    private final List<OnLocationUpdatedListener> listeners;

    public LocationSubscriber(List<OnLocationUpdatedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onCompleted() {
        // Unsubscribing on completion releases the upstream, and the isUnsubscribed check avoids
        // doing it twice.
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    @Override
    public void onError(Throwable e) {
        for (OnLocationUpdatedListener listener : listeners) {
            listener.onError(e);
        }
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    @Override
    public void onNext(Location location) {
        for (OnLocationUpdatedListener listener : listeners) {
            listener.onLocationUpdated(location);
        }
    }
}
