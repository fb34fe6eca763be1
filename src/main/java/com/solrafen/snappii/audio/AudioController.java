/*
 * Wraps one Android MediaPlayer in a process-wide singleton that plays a single AudioTrack at a
 * time through PlaybackSession objects. Callers get a session from createPlaybackSession and call
 * play, pause, stop or seekTo on it, and each call is routed back to the controller. On play, the
 * controller compares the session's track id with the current session's id, then either resumes or
 * resets the player and loads the new URL. A private AudioPlayerState enum tracks the player's
 * lifecycle, and range checks rely on its declared order. Preparation is asynchronous: prepare
 * leaves the state at PREPARING, and onPrepared starts playback with audio focus.
 */
package com.solrafen.snappii.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import timber.log.Timber;

/**
 * The controller registers itself as every listener on its own player, so all callbacks update the
 * shared playerState field.
 */
public class AudioController implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private PlaybackSession playbackSession;
    private static AudioController instance;

    /**
     * Range checks compare by declared order, so reordering the enum constants changes which
     * states pass them.
     */
    private AudioPlayerState playerState;

    /**
     * Builds the instance with the application context, so the singleton does not keep the
     * caller's own context.
     */
    public static AudioController getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioController.class) {
                if (instance == null) {
                    instance = new AudioController(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // A new player always starts at NOT_INITIALIZED, so prepareAndPlay will set its data
        // source.
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    /**
     * A null session resets the player and drops the current session.
     */
    private void play(PlaybackSession playbackSession) {
        if (playbackSession == null) {
            reset();
            destroyPlaybackSession();
            return;
        }
        Timber.d("Play track Id = " + playbackSession.getTrack().getId());
        // Example: if the current session plays track "a", another session for "a" resumes
        // playback. A session for "b" destroys the old session first.
        if (this.playbackSession != null && playbackSession.getTrack().getId().equals(this.playbackSession.getTrack().getId())) {
            resume(playbackSession);
        } else {
            reset();
            destroyPlaybackSession();
            this.playbackSession = playbackSession;
            prepareAndPlay(this.playbackSession);
        }
    }

    private void resume(PlaybackSession playbackSession) {
        // Resumes directly only from PREPARED, PLAYING, PAUSED or STOPPED. From earlier states it
        // resets, unless the state is already NOT_INITIALIZED, and then loads from scratch.
        if (mediaPlayer != null && playerState.compareTo(AudioPlayerState.PREPARED) >= 0) {
            startPlayer();
        } else {
            if (!AudioPlayerState.NOT_INITIALIZED.equals(playerState)) reset();
            this.playbackSession = playbackSession;
            prepareAndPlay(this.playbackSession);
        }
    }

    private void startPlayer() {
        Timber.d("Start player for trackId = " + playbackSession.getTrack().getId());
        // Focus is requested on every start, even when the player is already playing.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (mediaPlayer.isPlaying()) {
            Timber.d("Media player is playing");
        } else {
            try {
                mediaPlayer.start();
                playerState = AudioPlayerState.PLAYING;
            } catch (IllegalStateException e) {
                Timber.d(e, "Error start player");
            }
        }
    }

    public PlaybackSession createPlaybackSession(AudioTrack track) {
        return new PlaybackSessionImpl(track);
    }

    private void destroyPlaybackSession() {
        if (playbackSession != null) {
            playbackSession.destroy();
            playbackSession = null;
        }
    }

    private void stop() {
        // States before PREPARING have nothing to stop. While PREPARING, the player is released
        // and recreated. Otherwise it is paused and rewound, and the session is notified.
        if (playerState.compareTo(AudioPlayerState.PREPARING) < 0) {
            Timber.d("Player is not initialized");
        } else {
            if (AudioPlayerState.PREPARING.equals(playerState)) {
                releasePlayer();
            } else {
                stopPlayer();
            }
            notifyStopped();
        }
    }

    /**
     * Both branches end at NOT_INITIALIZED; a player that is still preparing is released and
     * replaced rather than reset.
     */
    private void reset() {
        if (AudioPlayerState.PREPARING.equals(playerState))
            releasePlayer();
        else
            resetPlayer();
    }

    private void pause() {
        // Only PLAYING or PAUSED can pause, so pause requests before playback starts are ignored.
        if (AudioPlayerState.PLAYING.equals(playerState) || AudioPlayerState.PAUSED.equals(playerState)) {
            Timber.d("Pause player");
            pausePlayer();
            notifyPaused();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerState = AudioPlayerState.PREPARED;
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track, stop rewinds to zero and notifies the session, so a later resume
        // restarts the track.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.e("on error: " + what + ", " + extra);
        reset();
        notifyError();
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void notifyStopped() {
        if (playbackSession != null) playbackSession.notifyStop();
    }

    private void notifyPaused() {
        if (playbackSession != null) playbackSession.notifyPaused();
    }

    private void notifyError() {
        if (playbackSession != null) playbackSession.notifyError();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full or transient loss pauses playback. Gaining focus back does not resume it, and
        // ducking is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    //Helpers
    private void prepareAndPlay(PlaybackSession playbackSession) {
        // Each step runs only if the previous one advanced the state. If setDataSource fails, the
        // state stays NOT_INITIALIZED and prepare is skipped.
        if (mediaPlayer == null)
            initMediaPlayer();
        if (AudioPlayerState.NOT_INITIALIZED.equals(playerState))
            setDataSource(playbackSession.getTrack().getUrl());
        if (AudioPlayerState.INITIALIZED.equals(playerState))
            prepare();
    }

    public void setDataSource(String audio) {
        try {
            mediaPlayer.setDataSource(audio);
            Timber.d("Load audio from " + audio);
            playerState = AudioPlayerState.INITIALIZED;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Timber.e(e, "Error set data source");
        }
    }

    public void prepare() {
        try {
            mediaPlayer.prepareAsync();
            playerState = AudioPlayerState.PREPARING;
        } catch (IllegalStateException e) {
            Timber.e(e, "Error prepare");
        }
    }

    private void pausePlayer() {
        mediaPlayer.pause();
        audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.PAUSED;
    }

    private void stopPlayer() {
        Timber.d("Stop player");
        // Uses pause and seekTo(0) rather than MediaPlayer.stop, which would need a new prepare.
        // STOPPED still ranks above PREPARED, so resume can restart without reloading.
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        playerState = AudioPlayerState.STOPPED;
    }

    private void resetPlayer() {
        Timber.d("Reset player");
        mediaPlayer.reset();
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    /**
     * A fresh player is created right away, so mediaPlayer is non-null once this returns.
     */
    private void releasePlayer() {
        Timber.d("Release player");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        initMediaPlayer();
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    public PlaybackSession getCurrentPlaying() {
        return playbackSession;
    }

    private enum AudioPlayerState {
        NOT_INITIALIZED,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private class PlaybackSessionImpl extends PlaybackSession {

        public PlaybackSessionImpl(AudioTrack audioTrack) { super(audioTrack); }

        @Override
        public int getCurrentPosition() {
            // Returns 0 only while PREPARING; every other state queries the player.
            return canGetCurrentPosition() ? mediaPlayer.getCurrentPosition() : 0;
        }

        private boolean isPlayerReady() {
            return playerState.compareTo(AudioPlayerState.PREPARED) >= 0;
        }

        private boolean canGetDuration() { return isPlayerReady(); }

        private boolean canGetCurrentPosition() {
            return playerState != AudioPlayerState.PREPARING;
        }

        private boolean canSeekTo() {
            // STOPPED is excluded, so seeking after a stop or a completion does nothing until
            // playback starts again.
            return playerState == AudioPlayerState.PREPARED || playerState == AudioPlayerState.PLAYING || playerState == AudioPlayerState.PAUSED;
        }

        @Override
        public int getDuration() {
            return canGetDuration() ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            // True for PREPARING, PREPARED and PLAYING, so a track still loading already reports
            // as playing.
            return playerState.compareTo(AudioPlayerState.PREPARING) >= 0 && playerState.compareTo(AudioPlayerState.PAUSED) < 0;
        }

        @Override
        public void play() {
            // Passes this session so the controller can compare its track id with the current one.
            AudioController.this.play(this);
        }

        @Override
        public void pause() {
            AudioController.this.pause();
        }

        @Override
        public void stop() {
            AudioController.this.stop();
        }

        @Override
        public void seekTo(int position) {
            if (canSeekTo()) mediaPlayer.seekTo(position);
        }
    }
}
