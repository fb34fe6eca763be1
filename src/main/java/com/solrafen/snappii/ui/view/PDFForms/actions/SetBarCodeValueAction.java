/*
 * Field action that scans a barcode or QR code and writes the result into a PDF field in one of
 * three forms chosen by type: a link to the saved code image, the decoded text, or a JSON value
 * holding the image path and its subtype. run asks for camera and vibrate permissions, then starts
 * a scanner under a request code from the activity result bus. The scan comes back as an
 * SCodeValue through setExternalValue.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetBarCodeValueAction extends SetValueFromActivityAction {
    /**
     * These start at 1, unlike the 0-based type constants of the image actions, so the values are
     * not interchangeable between classes.
     */
    public static final int LINK_TYPE = 1;
    public static final int DATA_TYPE = 2;
    public static final int IMAGE_TYPE = 3;
    private int type;

    public SetBarCodeValueAction(Context context, String title, String parentControlId, PdfField itemOptions, int type) {
        super(context, parentControlId, itemOptions, title);
        this.type = type;
    }

    @Override
    public int getIcon() {
        // Unknown types fall back to the barcode image icon.
        switch (type) {
            case LINK_TYPE:
                return R.drawable.barcode_link;
            case IMAGE_TYPE:
                return R.drawable.barcode_image;
            case DATA_TYPE:
                return R.drawable.barcode_data;
            default:
                return R.drawable.barcode_image;
        }
    }


    @Override
    public void setExternalValue(Object value) {
        SCodeValue sCodeValue = (SCodeValue) value;
        // Stays null for an unknown type or a failed link parse, and null is then notified as the
        // new value.
        String newValue = null;
        if (type == LINK_TYPE) {
            try {
                Uri uri = Uri.parse(sCodeValue.getPath());
                String path = uri.getPath();
                newValue = PdfViewer.coverNotUploadedLink(path);
            } catch (Exception e) {
                Timber.e(e);
            }
        } else if (type == DATA_TYPE) {
            newValue = sCodeValue.getTextValue();
        } else if (type == IMAGE_TYPE) {
            FieldType fieldType = sCodeValue.isQrCode() ? FieldType.QR_CODE_IMAGE : FieldType.BARCODE_IMAGE;
            String path = sCodeValue.getPath();
            if (!path.startsWith("file://")) {
                path = "file://" + path;
            }
            newValue = String.format("{\"value\": \"%s\", \"subtype\": \"%s\"}", path, fieldType.subtype);
        }

        notifyValueChanged(newValue);
    }

    @Override
    public void run() {
        super.run();
        startScanner();
    }

    private void startScanner() {
        // Same permission flow as the audio action, with CAMERA and VIBRATE: scanning starts only
        // when both are declared and granted, a rationale shows only if the system asks for one
        // for CAMERA, and undeclared permissions give an error toast.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
                .requestReport(android.Manifest.permission.CAMERA, android.Manifest.permission.VIBRATE)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        if (permissionsReport.isAllPermissionsContainsInManifest()) {
                            if (permissionsReport.isAllPermissionsGranted()) {
                                startIntent();
                            } else {
                                if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), android.Manifest.permission.CAMERA)) {
                                    doShowRationale();
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    private void startIntent() {
        Intent intent = new ScannerIntentBuilder(getContext()).build();
        // A null intent, or one no installed app can handle, ends in a no-scanners toast rather
        // than an attempt to start the activity.
        boolean isIntentSafe = intent != null && intent.resolveActivity(getContext().getPackageManager()) != null;
        if (isIntentSafe) {
            // The request code is generated before the result type and field id are put into the
            // bundle.
            SBundle bundle = new SBundle(getParentControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            bundle.getBundle().putString("activityResultType", "scanBarCode");
            bundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
            getActivityStarter().startActivityForResult(intent, requestCode);
        } else {
            String message = "No scanners found on device";
            Timber.e(message);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }
}
