/*
 * With no recording, a click asks for the audio permissions and starts an external recorder; with
 * one, a dialog offers play, record again or clear. Recording writes to a new timestamped .mp4
 * file in the app's media storage. It registers a request code with the activity result bus, bound
 * to a bundle that holds the input's control id. Playback hands the saved path to any audio
 * player. The context must be an Activity that is also a RxPermissionDispatcherActivity, as both
 * casts require.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Records a sound for an audio input; once there is a recording the user may play it, record again or clear it.
 */
public class AudioInputClickListener implements Executor {
    private final Context context;
    private final AudioInput input;
    private final SAudioInputView view;

    public AudioInputClickListener(Context context, AudioInput input, SAudioInputView view) {
        this.context = context;
        this.input = input;
        this.view = view;
    }

    @Override
    public void execute() {
        SAudioValue value = view.getValue();
        // A null or empty value leaves nothing to play or clear, so the menu is skipped and
        // recording starts at once.
        if (value == null || value.isEmpty()) {
            startRecord();
            return;
        }
        String[] items = {Utils.getLocalString("playButton", "Play"),
                Utils.getLocalString("recordButton", "Record"),
                Utils.getLocalString("clearButton", "Clear")};
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indexes follow the items array: 0 is Play, 1 is Record, and anything
                        // else, which here can only be 2, clears the input by setting an empty
                        // value.
                        switch (which) {
                            case 0:
                                startPlaying();
                                break;
                            case 1:
                                startRecord();
                                break;
                            default:
                                view.setValue(SAudioValue.createEmpty());
                                break;
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void startPlaying() {
        String path = view.getValue().getPath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(path);
        // A path without a scheme, such as a plain file path, is converted by FileUtils into a URI
        // for that file, and the read-URI flag lets the player open it. A path that already has a
        // scheme is used unchanged.
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = FileUtils.convertUriForFileProvider(context, new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The generic audio type lets any installed player offer to handle it.
        intent.setDataAndType(uri, "audio/*");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Timber.e("No audio players found on device");
            Toast.makeText(context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        // RECORD_AUDIO and WAKE_LOCK are requested together and judged by a single report.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestReport(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport report) {
                        // Only three outcomes act. Permissions missing from the manifest show an
                        // error, all granted starts the recorder, and a denial that still allows a
                        // rationale shows an explanation with a settings button; any other denial
                        // does nothing.
                        if (!report.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else if (report.isAllPermissionsGranted()) {
                            startIntent();
                        } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context,
                                Manifest.permission.RECORD_AUDIO)) {
                            PermissionDialog.Builder.withContext(context)
                                    .setMessage("Audio permission is needed to record the sound")
                                    .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                                    .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                                    .build()
                                    .showExplanation();
                        }
                    }
                });
    }

    private void startIntent() {
        // The file name is the current time in milliseconds plus .mp4, such as 123456789.mp4, so
        // each recording gets its own file.
        Uri file = Uri.fromFile(InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(System.currentTimeMillis() + ".mp4"));
        Intent intent = new SoundRecorderIntentBuilder(context).setFile(file).build();
        // The builder may return null, and even a built intent may have no handler. Both cases
        // log, show a toast and stop before any request code is generated.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            Timber.e("No sound recorders found on device");
            Toast.makeText(context, "No sound recorders found on device", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request code is generated only when the recorder can actually start.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(input.getControlId()));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
