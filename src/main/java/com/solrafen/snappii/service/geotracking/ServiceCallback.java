package com.solrafen.snappii.service.geotracking;

public interface ServiceCallback {

    void onStateChanged(boolean isRunning);
}
