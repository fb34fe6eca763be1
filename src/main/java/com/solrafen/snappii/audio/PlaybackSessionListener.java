/*
 * Callbacks a playback session sends for stop, pause, error and destruction.
 */
package com.solrafen.snappii.audio;

public interface PlaybackSessionListener {

    void onStop();

    void onPause();

    void onError();

    void onDestroy();
}
