/*
 * Covers the activity with a dim, full-screen translucent window holding a centred indeterminate
 * spinner; show creates and displays one and returns it for the caller to dismiss.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A dialog covering the whole screen with a spinner, blocking input while work is in progress.
 */
public class FullScreenProgressDialog extends Dialog {

    public FullScreenProgressDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout content = new FrameLayout(activity);
        // Half-transparent black in ARGB, so the screen behind stays visible but dimmed.
        content.setBackgroundColor(0x80000000);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        // Back press cannot close it; only dismiss does.
        setCancelable(false);
        if (getWindow() != null) {
            // A transparent window background leaves the content's dim colour as the only shade.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }
}
