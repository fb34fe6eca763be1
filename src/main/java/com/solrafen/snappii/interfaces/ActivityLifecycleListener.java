package com.solrafen.snappii.interfaces;

public interface ActivityLifecycleListener {
    void onPause();

    void onResume();
}
