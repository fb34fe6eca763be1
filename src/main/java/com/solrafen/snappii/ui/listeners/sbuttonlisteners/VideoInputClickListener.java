/*
 * Handles taps on a video input control. An empty value starts recording; otherwise a
 * Play/Record/Clear dialog is shown. Recording first asks for the camera permission: a missing
 * manifest entry shows a toast, a grant launches the system video-capture activity, and a denial
 * shows a rationale only when the platform says so. The capture request code comes from
 * ActivityResultBus with a bundle holding only the control id, so the result can be matched back
 * to this control. Playback opens the stored path in any app that can display video.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class VideoInputClickListener implements Executor {

    private final Context context;
    private final VideoInput videoInput;
    private final SVideoInputView inputView;

    public VideoInputClickListener(Context context, VideoInput videoInput, SVideoInputView inputView) {
        this.context = context;
        this.videoInput = videoInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        SValue value = inputView.getValue();
        // A null or empty value skips the menu and goes straight to recording.
        if (value == null || value.isEmpty()) {
            startRecord();
        } else {
            edit();
        }
    }

    protected void edit() {
        // The item order must match the switch indices in the listener: 0 plays, 1 records, 2
        // clears.
        String[] items = new String[]{
                Utils.getLocalString("playButton", "Play"),
                Utils.getLocalString("recordButton", "Record"),
                Utils.getLocalString("clearButton", "Clear")};
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startPlaying();
                        break;
                    case 1:
                        startRecord();
                        break;
                    case 2:
                        inputView.clear();
                        break;
                }
            }
        };
        new AlertDialog.Builder(context)
                .setItems(items, listener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    private void startPlaying() {
        final Activity activity = (Activity) context;
        final SVideoValue videoValue = inputView.getValue();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String path = videoValue.getPath();
        Uri videoUri = Uri.parse(path);
        // A path without a URI scheme is treated as a plain file path and wrapped in a
        // FileProvider URI with a read grant; a path that already has a scheme is used as is.
        if (StringUtils.isEmpty(videoUri.getScheme())) {
            videoUri = FileUtils.convertUriForFileProvider(context, new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(videoUri, "video/*");
        // resolveActivity checks that some app handles the intent, so startActivity is not called
        // when none exists.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Timber.e("No video players found on device");
            Toast.makeText(context, "No video players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        final RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);

        rxPermissionDispatcher.requestPermissionResultEach(Manifest.permission.CAMERA).subscribe(new Action1<PermissionResult>() {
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

    private void startIntent() {
        final Activity activity = (Activity) context;
        final String controlId = videoInput.getControlId();
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The duration limit is sent only when positive; zero or a negative value leaves the
        // capture app's default.
        if (videoInput.getMaxDuration() > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
        }
        // The quality is sent as the enum's ordinal, so the order of the quality constants decides
        // the number the capture app receives.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());
        // No EXTRA_OUTPUT is given, so the capture app chooses where to save the video.
        activity.startActivityForResult(intent, ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId)));
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to record video")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }
}
