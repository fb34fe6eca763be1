/*
 * Supplies device location through RxJava wrappers around the Play services location provider. It
 * keeps the latest fix and address in inherited state and broadcasts each update on the EventBus.
 * The constructor builds one location request, one settings request and one continuous-update
 * observable, and every subscription reuses them. checkLocation asks for coarse and fine location
 * permission, then checks the device location settings, and emits true only when permissions are
 * granted and the settings are satisfied or resolved. subscribeToUpdates starts the stream, each
 * fix passes through onLocationUpdated, and unsubscribeToUpdates stops it; singleUpdate serves the
 * stored fix or fetches one.
 */
package com.solrafen.snappii.application.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.utils.LocationUtils;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SavedCurrentLocationStrategy extends AbstractLocationStrategy implements OnLocationUpdatedListener {
    private final Context context;
    private final LocationProviderSettings settings;

    private ReactiveLocationProvider locationProvider;
    private Observable<Location> locationUpdatesObservable;
    private LocationSettingsRequest locationSettingsRequest;
    private Subscription updatableLocationSubscription;

    public SavedCurrentLocationStrategy(Context context, AppPrefs appPrefs) {
        this(context, LocationProviderSettings.DEFAULT, appPrefs);
    }

    public SavedCurrentLocationStrategy(Context context, LocationProviderSettings settings, AppPrefs appPrefs) {
        super(appPrefs);
        // The application context is kept because the provider and observable outlive any single
        // screen, so holding an Activity here would keep it alive.
        this.context = context.getApplicationContext();
        this.settings = settings;
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);

        // Accuracy and both update intervals come from the settings object, so the settings check
        // and the update stream ask for the same request.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        // Order matters: the timeout fails the stream when no fix arrives within the maximum
        // interval (milliseconds). The retry that follows resubscribes up to the retry count, so
        // each timeout costs one retry. BetterLocation then drops fixes it rejects, and observeOn
        // delivers the survivors to onLocationUpdated on the main thread.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(locationRequest)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .filter(new BetterLocation(appPrefs))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Boolean> checkLocation(final RxPermissionDispatcherActivity activity) {
        return new RxPermissionDispatcher(activity).requestReport(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .flatMap(new Func1<PermissionsReport, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(PermissionsReport permissionsReport) {
                        // A permission missing from the manifest gets a toast and false, while a
                        // permission the user denied gets false with no message.
                        if (permissionsReport.isAllPermissionsContainsInManifest()) {
                            if (permissionsReport.isAllPermissionsGranted()) {
                                return checkLocationSettings(activity);
                            } else {
                                return Observable.just(Boolean.FALSE);
                            }
                        } else {
                            Toast.makeText(activity, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return Observable.just(Boolean.FALSE);
                        }
                    }
                });
    }

    public Observable<Boolean> checkLocationSettings(final RxPermissionDispatcherActivity activity) {
        return locationProvider.checkLocationSettings(locationSettingsRequest).flatMap(new Func1<LocationSettingsResult, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(LocationSettingsResult locationSettingsResult) {
                int statusCode = locationSettingsResult.getStatus().getStatusCode();
                switch (statusCode) {
                    // SUCCESS means the settings already allow the request.
                    case LocationSettingsStatusCodes.SUCCESS:
                        return Observable.just(Boolean.TRUE);
                    // The result of the resolution dialog shown through the dispatcher becomes
                    // this observable's emission.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        return new RxPermissionDispatcher(activity).requestLocationSettings(locationSettingsResult);
                    // SETTINGS_CHANGE_UNAVAILABLE and any unknown code both yield false.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    default:
                        return Observable.just(Boolean.FALSE);
                }
            }
        });
    }

    @Override
    public void subscribeToUpdates() {
        // An active subscription is kept as is; without this guard a second subscription would
        // deliver every fix twice.
        if (isConnected()) {
            return;
        }

        // The subscriber is given this object as its only listener, so fixes and errors come back
        // to onLocationUpdated and onError.
        updatableLocationSubscription = locationUpdatesObservable.subscribe(new LocationSubscriber(Collections.singletonList((OnLocationUpdatedListener) this)));
    }

    @Override
    public Observable<Location> singleUpdate() {
        Location location = getLocation();
        // A stored latitude of exactly 0 is treated as "no fix yet", so a real fix on the equator
        // also triggers a fresh request. That request uses a default LocationRequest rather than
        // the settings, and first() ends it after one fix.
        if (location.getLatitude() == 0) {
            LocationRequest locationRequest = LocationRequest.create();
            return locationProvider.getUpdatedLocation(locationRequest)
                    .subscribeOn(Schedulers.io())
                    .first();
        } else {
            return Observable.just(location);
        }
    }

    @Override
    public void unsubscribeToUpdates() {
        // Only an active subscription is unsubscribed, which also avoids touching a subscription
        // that was never created.
        if (isConnected()) {
            updatableLocationSubscription.unsubscribe();
        }
    }

    /**
     * True only while a stream subscription exists and has not ended or been unsubscribed.
     */
    private boolean isConnected() {
        return updatableLocationSubscription != null && !updatableLocationSubscription.isUnsubscribed();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // The address is resolved before anything is stored, so the state and the posted event
        // carry the same location and address pair.
        Address address = LocationUtils.getAddressByLocation(location);

        setLocation(location);
        setAddress(address);

        EventBus.getDefault().post(new BusMessages.UpdateLocation(location, address));
    }

    @Override
    public void onError(Throwable e) {
        // Errors, including a timeout after all retries, are only logged; the stream has then
        // terminated, so isConnected is false and subscribeToUpdates can start it again.
        Timber.d(e, "Error occurred");
    }
}
