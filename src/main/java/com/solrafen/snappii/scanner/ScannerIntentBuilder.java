/*
 * Builds the Intent that launches ZXing's CaptureActivity with a chosen set of formats, camera and
 * history flag. Callers chain qrMode or barMode, useFrontCamera and saveHistory, then call build.
 * build joins the formats into a comma-separated SCAN_FORMATS extra and adds SCAN_CAMERA_ID only
 * when a camera was requested. That extra names the front camera only if the device reports one;
 * otherwise it falls back to the back camera. The mode called last wins.
 */
package com.solrafen.snappii.scanner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumSet;

public class ScannerIntentBuilder {
    private static final String TAG = ScannerIntentBuilder.class.getSimpleName();

    /**
     * The one-dimensional formats used by barMode.
     */
    private static final EnumSet<BarcodeFormat> SUPPORTED_BAR_CODES = EnumSet.of(
            BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13,
            BarcodeFormat.ITF,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_EAN_EXTENSION);
    private static final EnumSet<BarcodeFormat> QR_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
    /**
     * copyOf makes a separate set, so adding QR_CODE in the static block leaves
     * SUPPORTED_BAR_CODES unchanged.
     */
    private static final EnumSet<BarcodeFormat> ALL_FORMATS = EnumSet.copyOf(SUPPORTED_BAR_CODES);
    static {
        ALL_FORMATS.addAll(QR_FORMATS);
    }

    private Context context;
    /**
     * -1 means no camera was requested, and build then leaves out SCAN_CAMERA_ID.
     */
    private int cameraId = -1;
    private String scanMode = "";
    private boolean saveHistory = false;
    /**
     * This points at one of the shared static sets. The builder never modifies it, only swaps the
     * reference.
     */
    private EnumSet<BarcodeFormat> formats = ALL_FORMATS;

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String findFrontFacingCameraLollopop(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Returns the string id of the first camera whose lens faces front, or null when none
            // does.
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraMetadata.LENS_FACING_FRONT) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            // An access failure is logged and treated as having no front camera.
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static String findFrontFacingCameraJB(Context context) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The legacy Camera API numbers cameras from 0 to numberOfCameras - 1, and the matching
        // index is returned as a string.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return String.valueOf(i);
            }
        }
        return null;
    }

    public ScannerIntentBuilder qrMode() {
        this.formats = QR_FORMATS;
        return this;
    }

    public ScannerIntentBuilder barMode() {
        this.formats = SUPPORTED_BAR_CODES;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        // This stores the front-facing constant, not a device camera index; getCameraId resolves
        // it when build runs.
        this.cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        this.saveHistory = true;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, CaptureActivity.class);
        // Each format is written by its enum name, giving for example "QR_CODE" in qrMode.
        intent.putExtra("SCAN_FORMATS", TextUtils.join(",", formats));
        if (cameraId != -1) {
            intent.putExtra("SCAN_CAMERA_ID", getCameraId());
        }
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SAVE_HISTORY", saveHistory);
        return intent;
    }

    /**
     * The device camera id found by findFrontFacingCamera is only used to check that a front
     * camera exists; the facing constant itself is returned.
     */
    private int getCameraId() {
        final boolean hasFrontCamera = hasFrontCamera(context);
        // With a front camera present, the front constant is returned. Otherwise the result falls
        // back to CAMERA_FACING_BACK.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && hasFrontCamera) {
            return cameraId;
        }
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String findFrontFacingCamera(Context context) {
        // The camera2 lookup runs on Lollipop and later; older releases use the legacy Camera API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return findFrontFacingCameraLollopop(context);
        }
        return findFrontFacingCameraJB(context);
    }


    private static boolean hasFrontCamera(Context context) {
        // A null id from either lookup means no front camera was found.
        return findFrontFacingCamera(context) != null;
    }


}
