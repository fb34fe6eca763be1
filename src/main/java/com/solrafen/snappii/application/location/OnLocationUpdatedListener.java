package com.solrafen.snappii.application.location;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);

    void onError(Throwable e);
}
