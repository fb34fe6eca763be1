// Stand-in for Google Play services' LocationServices: the fused location API answered from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new ManagerLocationApi();

    private LocationServices() {
    }

    private static final class ManagerLocationApi implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener, Looper looper) {
            // A failed status comes back here, where the real API throws IllegalStateException for
            // a client that is not connected.
            if (!client.isConnected()) {
                return new PendingResult<>(new Status(8, "GoogleApiClient is not connected yet"));
            }
            LocationManager manager = manager(client);
            List<String> providers = new ArrayList<>(manager.getProviders(true));
            providers.remove(LocationManager.PASSIVE_PROVIDER);
            if (providers.isEmpty()) {
                return new PendingResult<>(new Status(8, "No location provider is enabled"));
            }
            removeLocationUpdates(client, listener);
            android.location.LocationListener androidListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : providers) {
                // Only the fastest interval reaches the LocationManager, as its minimum time
                // between updates. The request's priority and interval are ignored, unlike the
                // fused provider, which follows them.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, androidListener, looper);
            }
            synchronized (listeners) {
                listeners.put(listener, androidListener);
            }
            return new PendingResult<>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener androidListener;
            synchronized (listeners) {
                androidListener = listeners.remove(listener);
            }
            if (androidListener != null) {
                manager(client).removeUpdates(androidListener);
            }
            return new PendingResult<>(new Status(0));
        }
    }
}
