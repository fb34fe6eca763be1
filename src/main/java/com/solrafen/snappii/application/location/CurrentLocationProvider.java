/*
 * Streams device location updates to registered listeners. The constructor builds one update
 * stream from settings with a 60 s interval and a 30 s fastest interval. The stream has a timeout
 * and retries, runs its work on an io thread and delivers results on the main thread.
 * onStartUpdate subscribes to it once and onStopUpdate cancels it, and a start after a stop
 * subscribes again. The listener list is shared with the subscriber, so adding or removing a
 * listener takes effect on the next update.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CurrentLocationProvider {
    private final LocationProviderSettings settings;
    private final Context context;
    private ReactiveLocationProvider locationProvider;
    private Observable<Location> locationUpdatesObservable;
    private Subscription updatableLocationSubscription;
    private List<OnLocationUpdatedListener> listeners = new ArrayList<>();

    public CurrentLocationProvider(Context context) {
        // Keeps the application context so the provider does not hold on to a caller's context.
        this.context = context.getApplicationContext();
        settings = new LocationProviderSettings.Builder()
                .setUpdateInterval(60000)
                .setFastestUpdateInterval(30000)
                .build();
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);
        LocationRequest request = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());
        // A gap longer than the max interval (120000 ms by default) raises a timeout error. Retry
        // resubscribes up to the retry count (2 by default), and only after that does the error
        // reach the listeners.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(request)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void onStartUpdate() {
        // An active subscription means updates are already flowing, so a second start does not add
        // another subscriber.
        if (isConnect()) {
            return;
        }
        updatableLocationSubscription = locationUpdatesObservable.subscribe(new LocationSubscriber(listeners));
    }

    public void onStopUpdate() {
        if (isConnect()) {
            updatableLocationSubscription.unsubscribe();
        }
    }

    private boolean isConnect() {
        return updatableLocationSubscription != null && !updatableLocationSubscription.isUnsubscribed();
    }

    public void addLocationUpdateListener(OnLocationUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeLocationUpdateListener(OnLocationUpdatedListener listener) {
        if (listener != null) {
            // Only the first equal entry is removed, so a listener that was added twice stays
            // registered once.
            int index = listeners.indexOf(listener);
            if (index >= 0) {
                listeners.remove(index);
            }
        }
    }
}
