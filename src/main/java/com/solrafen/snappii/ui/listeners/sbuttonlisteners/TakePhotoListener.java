/*
 * Offers a "Take a Photo" option that asks for the camera permission and, once it is granted,
 * launches the system image-capture activity with a target file in the app's photo storage.
 * execute subscribes to the permission result. A missing manifest entry shows a toast, a grant
 * calls startIntent, and a denial shows a settings rationale only when the platform says one
 * should be shown. startIntent creates an SBundle keyed by the control id and has getIntentPhoto
 * fill it with the result type and output path. It then registers the bundle with
 * ActivityResultBus for the request code, so the capture result can be routed back to this
 * control.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class TakePhotoListener implements TitledExecutor {

    private final Context context;
    private final Control control;

    public TakePhotoListener(Context context, Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public String getTitle() {
        // The title is looked up by localization key, with the English text as fallback.
        return Utils.getLocalString("takePhotoOption", "Take a Photo");
    }

    @Override
    public void execute() {
        // The context must be an activity implementing RxPermissionDispatcherActivity, or this
        // cast throws ClassCastException.
        final RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);

        rxPermissionDispatcher.requestPermissionResultEach(android.Manifest.permission.CAMERA).subscribe(new Action1<PermissionResult>() {
            @Override
            public void call(PermissionResult permissionResult) {
                if (!permissionResult.isContainsInManifest()) {
                    Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else {
                    if (permissionResult.isGranted()) {
                        startIntent();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                        doShowRationale();
                    }
                }
            }
        });
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed for completing photo")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    private void startIntent() {
        SBundle sBundle = new SBundle(control.getControlId());

        // getIntentPhoto runs before the request code is generated, so the bundle already holds
        // the result type and output path when it is handed to the bus.
        final Intent intent = getIntentPhoto(sBundle);
        final int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Protected so a subclass can supply a different capture intent, as long as it still fills the
     * bundle the same way.
     */
    protected Intent getIntentPhoto(SBundle sBundle) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus ".jpg"; for example, a clock
        // value of 1234 gives "1234.jpg".
        final File file = InternalStorageProvider.getInstance().getAppStorage().photos().newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
        // The file is turned into a FileProvider content URI, and EXTRA_OUTPUT tells the capture
        // app to write the full-size image there.
        final Uri imageUri = FileUtils.convertUriForFileProvider(context, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        sBundle.getBundle().putString("activityResultType", "takePhotoOption");
        // The absolute path travels in the bundle so whoever handles the result for
        // "takePhotoOption" can locate the saved image.
        sBundle.getBundle().putString("output", file.getAbsolutePath());
        // The write grant on the URI lets the external camera app save into app storage.
        FileUtils.grantUriPermissionForFileProvider(context, imageUri, intent);
        return intent;
    }
}
