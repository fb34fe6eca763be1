/*
 * Shows a player for one audio value. It inflates a layout holding a play/pause toggle, a stop
 * button, a seek bar and a time label, and styles them from the control's theme. It drives a
 * PlaybackSession from the shared AudioController. setValue and setEnabled switch the controls on
 * or off. When the controls are enabled, the view checks whether the controller's current session
 * plays this view's track, by comparing ids built with AudioUtils.createAudioId, and if it does,
 * the view binds to that session. While a session is bound, a Handler reposts ElapsedTimeUpdater
 * every second to refresh the seek bar and time text. The listener cancels those updates on pause,
 * stop, error or destroy, and detaching from the window cancels them too.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.AudioTrack;
import com.solrafen.snappii.audio.AudioUtils;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.audio.PlaybackSessionListener;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ControlTheme;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAudioValue;

import timber.log.Timber;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {
    private SnappiiFrame frame;
    private String controlId;
    private SAudioValue value;
    private AudioPlayer control;
    /**
     * Starts as SViewListener.DUMMY, so setValue can call wantReceive without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private ToggleButton playPauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView timeView;
    /**
     * Flipped by tapping the time label; updateTime reads it to choose between elapsed and
     * remaining seconds.
     */
    private CountDownType countDownType = CountDownType.ELAPSED_TIME;
    private Handler updateHandler;
    /**
     * Null while no session is attached: play creates one lazily, enable adopts the controller's
     * current one when it plays this track, and disable and onDestroy clear it.
     */
    private PlaybackSession playbackSession;
    private ViewPlaybackSessionListener playbackSessionListener;

    public SAudioPLayerView(Context context, AudioPlayer control) {
        super(context);
        this.control = control;

        // Attaching the inflated layout to this FrameLayout makes its views children here, so the
        // findViewById calls below resolve.
        LayoutInflater.from(context).inflate(R.layout.audio_player, this);

        this.playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
        this.stopButton = (ImageButton) findViewById(R.id.stop_button);
        this.seekBar = (SeekBar) findViewById(R.id.seek_bar);
        this.timeView = (TextView) findViewById(R.id.time_view);



        // Must follow the lookups above, since customizeView sets visibility and color filters on
        // those views.
        customizeView();
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no session or a paused one, a tap plays, creating a session if needed;
                // otherwise it pauses.
                if (playbackSession == null || !playbackSession.isPlaying()) {
                    play();
                } else {
                    pause();
                }
            }
        });

        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        this.timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mode changes here; the label follows on the next updateTime, at most a
                // second later while the updater runs.
                countDownType = (countDownType == CountDownType.ELAPSED_TIME) ? CountDownType.REMAINING_TIME : CountDownType.ELAPSED_TIME;
            }
        });

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar counts whole seconds because updateTime sets its max to duration/1000,
                // so progress is scaled back to milliseconds: progress 75 seeks to 75000 ms.
                // Seeking happens on release only, not while dragging.
                int pos = seekBar.getProgress() * 1000;
                seekTo(pos);
            }
        });

        // A no-argument Handler uses the current thread's looper, so posted updaters run on the
        // thread that built the view.
        updateHandler = new Handler();

        this.playbackSessionListener = new ViewPlaybackSessionListener();
        // Starts disabled until setValue supplies a non-empty value.
        disable();
    }

    public static SAudioPLayerView createView(Context context, AudioPlayer control) {
        SAudioPLayerView view = new SAudioPLayerView(context, control);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        return view;
    }

    private void customizeView(){

        if(!control.isShowStopButton()) {
            stopButton.setVisibility(GONE);
        }

        if(!control.isShowSeekBar()) {
            seekBar.setVisibility(GONE);
        }

        if(!control.isShowElapsedTime()) {
            timeView.setVisibility(GONE);
        }

        ControlTheme colorTheme;
        // A control without its own theme falls back to the app-wide button theme.
        if(control.getColorTheme() == null) {
            colorTheme = SnappiiApplication.getAppTheme().getButtonTheme();
        } else {
            colorTheme = control.getColorTheme();
        }

        int backgroundColor = colorTheme.getBackgroundColor();
        int textColor = colorTheme.getTextColor();


        // Translucent themes ignore the background color entirely.
        if(colorTheme.getTranslucent()) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(backgroundColor);
        }

        timeView.setTextColor(textColor);

        // MULTIPLY tints the button backgrounds and the seek bar with the text color, so they
        // match the time label.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY);

	    stopButton.getBackground().setColorFilter(colorFilter);
        playPauseButton.getBackground().setColorFilter(colorFilter);
        seekBar.getProgressDrawable().setColorFilter(colorFilter);

    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SAudioValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAudioValue value) {
        // A null value becomes an empty value, so this.value is non-null from here on, and an
        // empty value disables the player.
        this.value = value != null ? value.clone(getControlId()) : SAudioValue.createEmpty();

        if (this.value.isEmpty()) {
            disable();
        } else {
            enable();
        }

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // enable and disable also adopt or drop the playback session, not just the widget state.
        super.setEnabled(enabled);
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopUpdating();
        // Unbinding keeps session callbacks from reaching a detached view; the session itself is
        // not stopped here.
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    private void disable() {
        playPauseButton.setEnabled(false);
        // Alpha 70/255, about 0.27, dims the disabled buttons; enable restores 1.
        playPauseButton.setAlpha(70 / 255f);
        stopButton.setEnabled(false);
        stopButton.setAlpha(70 / 255f);
        seekBar.setEnabled(false);
        reset();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
        // Dropping the reference means the next play asks the controller for a new session.
        playbackSession = null;
    }

    private void enable() {
        playPauseButton.setEnabled(true);
        playPauseButton.setAlpha(1.f);
        stopButton.setEnabled(true);
        stopButton.setAlpha(1.f);
        seekBar.setEnabled(true);
        boolean playingMe = isPlayingMe();
        if (playingMe) {
            // Adopting the controller's session lets a newly created view reattach to audio
            // already playing for the same track.
            playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
            if (playbackSession != null) {
                playbackSession.bindListener(playbackSessionListener);
            }
        } else {
            if (playbackSession != null) {
                playbackSession.unbindListener();
            }
            playbackSession = null;
            stopUpdating();
        }
        // With no session this shows 00:00 and empties the seek bar.
        updateTime(playbackSession);
        if (playingMe) {
            // Only a session matching this track gets the one-second updater, even if that session
            // is paused.
            updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        }
        updatePlayPauseButton(playbackSession != null && playbackSession.isPlaying());
    }

    private boolean isPlayingMe() {
        PlaybackSession session = AudioController.getInstance(getContext()).getCurrentPlaying();
        boolean isPlaying = false;
        if (session != null && value != null) {
            AudioTrack track = session.getTrack();
            // Built from the same path, control and view as the id in play, so a session started
            // here is recognised when enable runs again.
            String currentId = AudioUtils.createAudioId(value.getPath(), control, this);
            isPlaying = track.getId().equals(currentId);
            Timber.d("playing: " + track.getId() + " current = " + currentId + "isPlaying = " + isPlaying);
        }
        return isPlaying;
    }

    private void stop() {
        if (playbackSession != null) {
            playbackSession.stop();
        }
        reset();
    }

    private void reset() {
        updatePlayPauseButton(false);
        updateTime(null);
        stopUpdating();
        // Unbinds but keeps the playbackSession reference, so a later play reuses that session and
        // binds it again.
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    private void stopUpdating() {
        // A null token removes every callback and message on this handler, including every queued
        // ElapsedTimeUpdater.
        updateHandler.removeCallbacksAndMessages(null);
    }

    private void pause() {
        if (playbackSession != null) {
            playbackSession.pause();
        }
        updatePlayPauseButton(false);
    }

    private void play() {
        if (playbackSession == null) {
            // Reads value.getPath(), so play relies on a value having been set; setValue enables
            // the button only for a non-empty value.
            AudioTrack audioTrack = new AudioTrack(value.getPath(), AudioUtils.createAudioId(value.getPath(), control, this));
            playbackSession = AudioController.getInstance(getContext()).createPlaybackSession(audioTrack);
        }
        playbackSession.bindListener(playbackSessionListener);
        playbackSession.play();
        // Each play posts a fresh updater chain; stopUpdating removes all of them at once.
        updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        updatePlayPauseButton(true);
    }


    private void seekTo(int mmsec) {
        if (playbackSession != null) {
            playbackSession.seekTo(mmsec);
        }
    }

    private void updateTime(PlaybackSession playbackSession) {
        // A zero duration is treated like no session, so the seek bar max is never set to 0 from
        // here.
        if (playbackSession == null || playbackSession.getDuration() == 0) {
            showTime(0);
            seekBar.setProgress(0);
        } else {
            // Integer division truncates: at 125400 ms of 200000 ms, time is 125 and remain is 74.
            int time = playbackSession.getCurrentPosition() / 1000;
            int remain = (playbackSession.getDuration() - playbackSession.getCurrentPosition()) / 1000;
            // setMax is called only when the rounded duration actually changes.
            if (seekBar.getMax() != playbackSession.getDuration() / 1000) {
                seekBar.setMax(playbackSession.getDuration() / 1000);
            }
            seekBar.setProgress(time);
            if (countDownType == CountDownType.ELAPSED_TIME) {
                showTime(time);
            } else {
                showTime(remain);
            }
        }
    }

    private void updatePlayPauseButton(boolean playing) {
        playPauseButton.setChecked(playing);
    }

    private void showTime(int seconds) {
        // 125 seconds prints 02:05; 6000 seconds prints 100:00, since the minutes field only pads
        // to two digits.
        if (seconds >= 0) {
            timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        } else {
            timeView.setText("--:--");
        }
    }

    private enum CountDownType {
        ELAPSED_TIME, REMAINING_TIME
    }

    private class ElapsedTimeUpdater implements Runnable {
        @Override
        public void run() {
            // Reads the controller's current session rather than the field, so it shows whatever
            // is playing now.
            updateTime(AudioController.getInstance(getContext()).getCurrentPlaying());
            // Reposts itself, so the chain continues until stopUpdating removes it.
            updateHandler.postDelayed(this, 1000);
        }
    }

    private class ViewPlaybackSessionListener implements PlaybackSessionListener {
        @Override
        public void onStop() {
            updatePlayPauseButton(false);
            // Uses the field session, so the label shows the stopped session's position, or 00:00
            // if none remains.
            updateTime(playbackSession);
            stopUpdating();
        }

        @Override
        public void onPause() {
            updatePlayPauseButton(false);
            stopUpdating();
        }

        @Override
        public void onError() {
            reset();
        }

        @Override
        public void onDestroy() {
            reset();
            // The destroyed session cannot be reused, so the next play creates a new one.
            playbackSession = null;
        }
    }
}
