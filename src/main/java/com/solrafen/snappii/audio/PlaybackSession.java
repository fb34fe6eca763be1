/*
 * Couples one fixed track to at most one bound listener and leaves the playback controls to
 * subclasses. The package-private notify methods let player code in this package report events;
 * each does nothing while no listener is bound.
 */
package com.solrafen.snappii.audio;

/**
 * One track handed to the player; the view that shows it binds a listener to hear about stop, pause, error and end.
 */
public abstract class PlaybackSession {

    private final AudioTrack track;
    private PlaybackSessionListener listener;

    public PlaybackSession(AudioTrack track) {
        this.track = track;
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void bindListener(PlaybackSessionListener listener) {
        this.listener = listener;
    }

    public void unbindListener() {
        listener = null;
    }

    void notifyStop() {
        if (listener != null) listener.onStop();
    }

    void notifyPaused() {
        if (listener != null) listener.onPause();
    }

    void notifyError() {
        if (listener != null) listener.onError();
    }

    /**
     * Clears the listener before calling onDestroy, so anything the callback triggers finds no
     * listener bound and gets no second destroy notice.
     */
    void destroy() {
        PlaybackSessionListener current = listener;
        listener = null;
        if (current != null) current.onDestroy();
    }

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void seekTo(int position);
}
