/*
 * Hosts a YouTube player fragment for one video control and sends fullscreen playback out to an
 * external viewer. The constructor inflates the layout and, when the activity's visible
 * "mainFragment" allows it, places the player fragment in that fragment's child manager. setValue
 * stores the value and starts player initialization. The success callback then cues the video
 * whose id is the value's text. Entering fullscreen launches an ACTION_VIEW intent at the current
 * position, with a request code from ActivityResultBus. When that activity returns,
 * onActivityResult matches the control id and takes the player out of fullscreen. The player and
 * the fullScreen flag are shared between these callbacks.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

public class SYoutubeView extends FrameLayout implements
        YouTubePlayer.OnInitializedListener, SView, WaitActivityResult {
    private SnappiiFrame frame;
    private String controlId;
    private SValue sValue;
    private YouTubePlayer player;
    /**
     * Stays null when "mainFragment" was missing or hidden at construction, or on API below 17;
     * setValue then does nothing.
     */
    private CustomYouTubePlayerFragment fragment;
    /**
     * Set when the external viewer is launched, so a repeated fullscreen callback does not launch
     * it twice; cleared by any callback that does not launch.
     */
    private boolean fullScreen = false;

    public SYoutubeView(Context context, VideoButton videoButton) {
        super(context);
        controlId = videoButton.getControlId();
        frame = videoButton.getFrame();

        // The context must be a TabBottomAppActivity; any other context fails this cast.
        LayoutInflater inflater = ((TabBottomAppActivity) getContext()).getLayoutInflater();
        // Attaching to this view supplies the youtube_container that the fragment transaction
        // targets.
        inflater.inflate(R.layout.youtube_layer, this, true);
        TabBottomAppActivity ctx = (TabBottomAppActivity) getContext();
        Fragment f = ctx.getFragmentManager().findFragmentByTag("mainFragment");
        if (f != null && f.isVisible()) {
            // child fragment managers require API 17
            if (Build.VERSION.SDK_INT >= 17) {
                FragmentManager childFragmentManager = f.getChildFragmentManager();
                fragment = CustomYouTubePlayerFragment.newInstance();
                // The fragment is tagged with the control id, and replace removes whatever
                // fragment already sits in the container.
                childFragmentManager.beginTransaction().replace(R.id.youtube_container, fragment, controlId).commit();
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {
        // For a restored player none of the setup below runs, and the player field is not
        // assigned.
        if (!wasRestored) {
            // With the custom-layout flag, the player leaves the layout change in fullscreen to
            // the app.
            youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
            youTubePlayer.setShowFullscreenButton(true);
            // Read once here, so the video id is the text of the value that setValue stored before
            // initializing.
            final String videoId=getValue().getTextValue();
            youTubePlayer.cueVideo(videoId);
            youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {
                    // Trace: the first entry, with b true and the flag false, launches the viewer.
                    // A later entry while the flag is still true falls to the else branch and
                    // forces the player back out.
                    if (b && !fullScreen) {
                        fullScreen = true;
                        Activity activity=((Activity) getContext());
                        // The t fragment is whole seconds from integer division, e.g. 83500 ms
                        // gives t=83.
                        Intent intublike=new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=" +videoId+"#t="+
                                        youTubePlayer.getCurrentTimeMillis()/1000));
                        intublike.putExtra("finish_on_ended", true);
                        intublike.putExtra("force_fullscreen", true);
                        SBundle sBundle=new SBundle(getControlId());
                        // The bundle carries the control id, so the bus can route the returned
                        // result to this view's onActivityResult.
                        int requestCode=ActivityResultBus.getInstance().generateRequestCode(sBundle);
                        activity.startActivityForResult(intublike,requestCode);
                    } else {
                        youTubePlayer.setFullscreen(false);
                        fullScreen = false;
                    }
                }
            });
            // Only stored after a first-time success, which is why onActivityResult checks for
            // null.
            this.player = youTubePlayer;
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // A generic toast appears on every failure, before the specific handling below.
        Toast.makeText(getContext(), "error", Toast.LENGTH_SHORT).show();
        if (result.isUserRecoverableError()) {
            // Recoverable errors get the library's error dialog with request code 1.
            result.getErrorDialog((Activity) getContext(), 1).show();

        } else {
            String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", result.toString());
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public SnappiiFrame getFrame() {
        return this.frame;
    }

    @Override
    public void setFrame(SnappiiFrame snappiiFrame) {
        this.frame = snappiiFrame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return sValue;
    }

    @Override
    public void setValue(SValue sValue) {
        // A null value, or a missing fragment, leaves the previous value in place and starts
        // nothing.
        if (sValue != null && fragment != null) {
            // Must be assigned before initialize, because the success callback reads it through
            // getValue.
            this.sValue = sValue;
            String key = getContext().getString(R.string.youtubeDeveloperKey);
            fragment.initialize(key, (YouTubePlayer.OnInitializedListener) this);
        }
    }

    @Override
    public String getControlId() {
        return this.controlId;
    }

    @Override
    public void setControlId(String s) {
        this.controlId = s;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean b) {
        this.setEnabled(b);
    }

    @Override
    public void setVisible(boolean b) {
        ViewUtils.setVisible(this, b);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Only results tagged with this control's id are consumed; returning true tells the caller
        // the result was handled.
        if (getControlId().equals(sBundle.getControlId())) {
            if (player != null) {
                player.setFullscreen(false);
            }
            return true;
        }
        return false;
    }

    public static class CustomYouTubePlayerFragment extends YouTubePlayerFragment {

        public static CustomYouTubePlayerFragment newInstance() {
            return new CustomYouTubePlayerFragment();
        }


        @Override
        public void onSaveInstanceState(Bundle bundle) {

            // Only direct children of the player view are excluded from saving into the bundle;
            // deeper descendants are not visited.
            View youTubeView = getView();
            if (youTubeView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) youTubeView;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setSaveFromParentEnabled(false);
                }
            }


        }

    }


}
