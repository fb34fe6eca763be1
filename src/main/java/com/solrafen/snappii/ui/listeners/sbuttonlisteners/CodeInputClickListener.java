/*
 * Asks for the camera permission and, when it is granted, builds a scanner intent from the input's
 * options. It starts that intent with a request code that the activity result bus binds to the
 * input's control id. The context must be an Activity implementing RxPermissionDispatcherActivity,
 * as both casts require.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Starts the scanner for a QR or bar code input; the scan comes back as the input's activity result.
 */
public class CodeInputClickListener implements Executor {
    private final Context context;
    private final CodeInput input;

    public CodeInputClickListener(Context context, CodeInput input) {
        this.context = context;
        this.input = input;
    }

    @Override
    public void execute() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestPermissionResultEach(Manifest.permission.CAMERA)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(PermissionResult permissionResult) {
                        // Only three outcomes act. Permission missing from the manifest shows an
                        // error, granted starts the scanner, and a denial that still allows a
                        // rationale shows an explanation with a settings button; any other denial
                        // does nothing.
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else if (permissionResult.isGranted()) {
                            startScanner();
                        } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context,
                                Manifest.permission.CAMERA)) {
                            PermissionDialog.Builder.withContext(context)
                                    .setMessage("Camera permission is needed to use the scanner")
                                    .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                                    .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                                    .build()
                                    .showExplanation();
                        }
                    }
                });
    }

    private void startScanner() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(context);
        // Exactly one mode is chosen: QR when the input asks for it, bar code otherwise.
        if (input.isQRCode()) {
            builder.qrMode();
        } else {
            builder.barMode();
        }
        // The front camera is requested only when the input asks for it; otherwise the builder's
        // default camera is used.
        if (input.isUseFrontCamera()) {
            builder.useFrontCamera();
        }
        Intent intent = builder.build();
        // Checked before a request code is generated, so on a device with no matching scanner this
        // only logs and shows a short toast.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Timber.e("No scanners found on device");
            Toast.makeText(context, "No scanners found on device", Toast.LENGTH_SHORT).show();
            return;
        }
        // The bundle holds just the control id, which binds this request to the input.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(input.getControlId()));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
