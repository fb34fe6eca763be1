// Replacement for android-reactive-location's ReactiveLocationProvider: RxJava 1 observables over the fused
// location stand-in (com.google.android.gms.location, answered from Android's LocationManager).
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import rx.Emitter;
import rx.Observable;

public class ReactiveLocationProvider {
    private final GoogleApiClient client;

    public ReactiveLocationProvider(Context context) {
        // One client serves every subscription here and is never disconnected, unlike the library,
        // which builds and connects a client per subscription and disconnects it on unsubscribe.
        client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
    }

    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(emitter -> {
            client.connect();
            final LocationListener listener = emitter::onNext;
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(client, request, listener, Looper.getMainLooper())
                    .setResultCallback(status -> {
                        if (!status.isSuccess()) {
                            emitter.onError(new IllegalStateException(status.getStatusMessage()));
                        }
                    });
            emitter.setCancellation(() -> LocationServices.FusedLocationApi.removeLocationUpdates(client, listener));
        }, Emitter.BackpressureMode.LATEST);
    }

    // Location settings are always satisfied here
    public Observable<LocationSettingsResult> checkLocationSettings(LocationSettingsRequest request) {
        return Observable.just(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
    }
}
