/*
 * Field action that opens the in-app drawing screen to create a signature or drawing for a PDF
 * field. run builds the DrawActivity intent with the field's id, size and current value, and
 * starts it under a request code from the activity result bus. The resulting image path comes back
 * through setExternalValue and is notified as a wrapped link for LINK_TYPE or as a plain path
 * otherwise.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;

import org.apache.commons.lang3.StringUtils;

public class DrawImageAction extends SetValueFromActivityAction {
    public static final int LINK_TYPE = 0;
    public static final int IMAGE_TYPE = 1;

    private int type;

    private boolean isFullScreen = false;


    public DrawImageAction(Context context, String title, String parentControlId, PdfField itemOptions, int type) {
        this(context, title, parentControlId, itemOptions, type, false);
        this.type = type;
    }

    /**
     * isFullScreen only matters for IMAGE_TYPE: when set, the field's width and height are not
     * passed to the drawing screen.
     */
    public DrawImageAction(Context context, String title, String parentControlId, PdfField itemOptions, int type, boolean isFullScreen) {
        super(context, parentControlId, itemOptions, title);
        this.type = type;
        this.isFullScreen = isFullScreen;
    }

    @Override
    public int getIcon() {
        switch (type) {
            case LINK_TYPE:
                return R.drawable.signature_or_drawing_link;
            case IMAGE_TYPE:
                return R.drawable.signature;
            default:
                return R.drawable.signature;
        }
    }

    @Override
    public void setExternalValue(Object value) {
        String path = (String) value;
        if (type == LINK_TYPE) {
            notifyValueChanged(PdfViewer.coverNotUploadedLink(path));
        } else {
            notifyValueChanged(path);
        }


    }

    @Override
    public void run() {
        super.run();
        PdfField itemOptions = getItemOptions();
        Intent intent = new Intent(getContext(), DrawActivity.class);

        // Only an inline image field sends its size as src_width and src_height; link fields and
        // full-screen drawing omit them.
        if (type == IMAGE_TYPE && !isFullScreen) {
            intent.putExtra("src_width", itemOptions.width);
            intent.putExtra("src_height", itemOptions.height);
        }

        intent.putExtra("fieldId", itemOptions.fieldId);
        intent.putExtra("is_share_enabled", false);
        intent.putExtra("transparent_drawing", true);
        // A blank value sends no image_uri extra, so the drawing screen gets no existing image.
        if (StringUtils.isNotBlank(itemOptions.value)) {
            intent.putExtra("image_uri", itemOptions.value);
        }
        SBundle bundle = new SBundle(getParentControlId());

        bundle.getBundle().putString("activityResultType", "drawPhotoOption");
        bundle.getBundle().putInt("fieldId", itemOptions.fieldId);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        getActivityStarter().startActivityForResult(intent, requestCode);
    }
}
