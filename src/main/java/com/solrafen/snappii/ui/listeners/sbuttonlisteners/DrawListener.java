/*
 * Builds the launch intent for DrawActivity from the image input's state and registers the result
 * with ActivityResultBus under the control id, tagged drawPhotoOption. Both flags default to false
 * and are read only when execute runs, so the setters must be called before the click to take
 * effect. The context must be an Activity for the cast before startActivityForResult.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SImageValue;

/**
 * Opens the drawing screen on the input's current image with its last brush; the drawing comes back as the
 * control's activity result ("drawPhotoOption").
 */
public class DrawListener implements TitledExecutor {
    private final Context context;
    private final Control control;
    private final SImageInputView view;
    private boolean transparent;
    private boolean keepAspectRatio;

    public DrawListener(Context context, Control control, SImageInputView view) {
        this.context = context;
        this.control = control;
        this.view = view;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("drawPhotoOption", "Draw");
    }

    @Override
    public void execute() {
        Intent intent = new Intent(context, DrawActivity.class);
        SImageValue value = view.getValue();
        // The current image is passed only when the value exists, is not empty and has a path; in
        // every other case the drawing screen receives no image_uri extra.
        if (value != null && !value.isEmpty() && value.getPath() != null) {
            intent.putExtra("image_uri", value.getPath());
        }
        intent.putExtra("stroke_width", view.getBrushSize());
        intent.putExtra("brush_color", view.getBrushColor());
        intent.putExtra("transparent_drawing", transparent);
        SnappiiFrame frame = control.getFrame();
        // The frame size is sent only when keepAspectRatio is on and the control has a frame. The
        // int casts truncate the float dimensions, so a 320.7 by 200.2 frame is sent as 320 and
        // 200.
        if (keepAspectRatio && frame != null) {
            intent.putExtra("src_width", (int) frame.getWidth());
            intent.putExtra("src_height", (int) frame.getHeight());
        }
        SBundle bundle = new SBundle(control.getControlId());
        bundle.getBundle().putString("activityResultType", "drawPhotoOption");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
