/*
 * Runs a caller's action only after the write-external-storage permission is granted. It uses the
 * same flow as the camera listeners: a missing manifest entry shows a toast, a grant runs the
 * action, and a denial shows a settings rationale only when the platform says one should be shown.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.utils.Utils;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class WriteExternalStoragePermissionHelper {
    /**
     * This is the single permission that checkPermission requests and tests for a rationale.
     */
    private static String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static void doShowRationale(Context context) {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Storage permission is needed for opening file storage")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * The context must be an activity implementing RxPermissionDispatcherActivity. The runnable
     * runs inside the subscriber only on a grant, so after a denial the caller gets no callback at
     * all.
     */
    public static void checkPermission(Context context, Runnable runnable) {
        final RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        rxPermissionDispatcher.requestPermissionResultEach(permission)
                .subscribe(permissionResult -> {
                    if (!permissionResult.isContainsInManifest()) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissionResult.isGranted()) {
                        runnable.run();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                        doShowRationale(context);
                    }
                });
    }
}
