/*
 * Field action that lets the user pick an image from the device gallery and store it as the PDF
 * field's value. run fires a pick intent whose request code comes from the activity result bus.
 * The picked path later comes back through setExternalValue, which prepares the image and notifies
 * either a plain path or a wrapped link depending on type.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;

import timber.log.Timber;

public class ChooseImageFromLibraryAction extends SetValueFromActivityAction {
    public static final int LINK_TYPE = 0;
    public static final int IMAGE_TYPE = 1;

    private int type;

    public ChooseImageFromLibraryAction(Context context, String title, String parentControlId, PdfField itemOptions, int type) {
        super(context, parentControlId, itemOptions, title);
        this.type = type;
    }

    @Override
    public int getIcon() {
        // Unknown types fall back to the plain gallery icon.
        switch (type) {
            case LINK_TYPE:
                return R.drawable.image_from_gallery_link;
            case IMAGE_TYPE:
                return R.drawable.image_from_gallery;
            default:
                return R.drawable.image_from_gallery;
        }
    }

    /**
     * If preparing the image fails, the error is only logged and no value change is notified, so
     * this call leaves the field value as it was.
     */
    @Override
    public void setExternalValue(Object value) {
        String path;
        try {
            path = PdfViewer.prepareImage((String) value, getContext());
            if (type == LINK_TYPE) {
                notifyValueChanged(PdfViewer.coverNotUploadedLink(path));
            } else {
                notifyValueChanged(path);
            }
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    @Override
    public void run() {
        super.run();
        startChooseActivity();
    }

    private void startChooseActivity() {

        // The bundle handed to generateRequestCode carries the parent control id, the result type
        // chooseFromLibrary and the field id; its entries are filled after the code is generated.
        SBundle bundle = new SBundle(getParentControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        bundle.getBundle().putString("activityResultType", "chooseFromLibrary");
        intent.putExtra("fieldId", getItemOptions().fieldId);
        bundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestCode);
    }
}
