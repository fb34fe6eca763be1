// Stand-in for the YouTube Android Player API's YouTubePlayer: the player interface (no player is ever made here).
package com.google.android.youtube.player;

public interface YouTubePlayer {
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

    void setFullscreenControlFlags(int flags);

    void setShowFullscreenButton(boolean show);

    void cueVideo(String videoId);

    void setOnFullscreenListener(OnFullscreenListener listener);

    int getCurrentTimeMillis();

    void setFullscreen(boolean fullscreen);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}
