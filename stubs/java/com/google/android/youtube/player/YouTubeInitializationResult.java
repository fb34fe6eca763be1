// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why the player could not start.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    // The YouTube app can't be installed from here, so the user can't fix it
    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube player is not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
