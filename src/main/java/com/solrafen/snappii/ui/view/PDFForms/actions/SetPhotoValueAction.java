/*
 * Fills a PDF image field from the camera or from a link. The constructor reserves a picture file
 * named from the parent control id and the current time in milliseconds. run requests the camera
 * permission and, once it is granted, starts the camera with that file as its output. It records
 * the file URI, the result type "photo" and the field id in the SBundle behind the request code.
 * The resulting path string later arrives in setExternalValue, which converts it and reports it.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetPhotoValueAction extends SetValueFromActivityAction {

    /**
     * LINK_TYPE adds the not-uploaded link cover step and gets the link icon; every other type
     * gets the camera icon and skips that step.
     */
    public static final int LINK_TYPE = 0;
    private int type;
    /**
     * Made once per instance, so repeated runs of the same action write to the same file.
     */
    private final File resultFile;
    public static final int PHOTO_TYPE = 1;

    public SetPhotoValueAction(Context context, String filedName,
                               String parentControlId, PdfField itemOptions, int type) {
        super(context, filedName, itemOptions, parentControlId);
        this.type = type;
        String name = getParentControlId() + "_" + System.currentTimeMillis() + ".jpg";
        resultFile = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(name);
    }

    @Override
    public int getIcon() {
        switch (type) {
            case LINK_TYPE:
                return R.drawable.photo_link;
            default:
                return R.drawable.camera;
        }
    }

    @Override
    public void setExternalValue(Object value) {
        try {
            // A value that is not a String, or a failure while converting it, is logged and no
            // value is reported.
            String val = (String) value;

            if (type == LINK_TYPE) {
                val = PdfViewer.coverNotUploadedLink(val);
            } else if (type == PHOTO_TYPE) {
                val = (String) value;
            }

            // Both types pass through image preparation, which needs the context.
            val  = PdfViewer.prepareImage(val, getContext());
            notifyValueChanged(val);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void run() {
        super.run();
        startPhotoActivity();
    }

    public File getResultFile() {
        return resultFile;
    }

    private void startPhotoActivity() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
                .requestPermissionResultEach(
                        Manifest.permission.CAMERA
                ).subscribe(new Action1<PermissionResult>() {
            @Override
            public void call(PermissionResult permissionResult) {
                // A permission missing from the manifest shows a toast and stops.
                if (!permissionResult.isContainsInManifest()) {
                    Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                if (permissionResult.isGranted()) {
                    startIntent();
                } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                    doShowRationale();
                }
            }
        });
    }

    private void startIntent() {
        SBundle sBundle = new SBundle(getParentControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("fieldId", getItemOptions().fieldId);
        // The camera app writes through a FileProvider URI granted to the intent, while the bundle
        // keeps the plain file URI of the same file.
        Uri dataUri = FileUtils.convertUriForFileProvider(getContext(), getResultFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dataUri);
        FileUtils.grantUriPermissionForFileProvider(getContext(), dataUri, intent);
        sBundle.getBundle().putString("output", Uri.fromFile(getResultFile()).toString());
        sBundle.getBundle().putString("activityResultType", "photo");
        sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestCode);
    }

    private void doShowRationale() {
        PermissionDialog.Builder
                .withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }
}
