/*
 * Checks the storage read permission and, once it is granted, starts the system picker for images
 * with a request code from the activity result bus. getTitle gives the label a chooser such as
 * ChooseActionListener uses to list this action among others. The context must be an Activity
 * implementing RxPermissionDispatcherActivity, since both casts rely on it.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Lets the user pick an image from the device's gallery for the control; the picked image comes back as the
 * control's activity result ("chooseLibraryOption").
 */
public class ChooseFromLibraryListener implements TitledExecutor {
    private final Context context;
    private final Control control;

    public ChooseFromLibraryListener(Context context, Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("chooseLibraryOption", "Choose from Library");
    }

    @Override
    public void execute() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestPermissionResultEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Action1<PermissionResult>() {
                    // Permission missing from the manifest shows an error, and granted starts the
                    // picker. A denial that still allows a rationale shows an explanation with a
                    // settings button; any other denial ends silently.
                    @Override
                    public void call(PermissionResult permissionResult) {
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else if (permissionResult.isGranted()) {
                            startIntent();
                        } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            PermissionDialog.Builder.withContext(context)
                                    .setMessage("Storage permission is needed to choose a picture")
                                    .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                                    .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                                    .build()
                                    .showExplanation();
                        }
                    }
                });
    }

    private void startIntent() {
        SBundle bundle = new SBundle(control.getControlId());
        // Besides the control id, the bundle bound to the request code records this option under
        // activityResultType, so it holds which option made the request and not just which
        // control.
        bundle.getBundle().putString("activityResultType", "chooseLibraryOption");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Generated only after the permission is granted, so no request code is bound when the
        // user refuses.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
