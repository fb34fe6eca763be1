/*
 * Field action that records, plays or clears an audio clip for a PDF field. run offers Play,
 * Record and Clear when the field already has a value, and goes straight to recording when it is
 * empty. Recording first asks for the audio and wake-lock permissions, then starts a recorder
 * under a request code from the activity result bus, with a new file in app media storage as the
 * target. The recorded location comes back through setExternalValue, which wraps non-empty values
 * as links; clearing sends an empty string, which is notified as is.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetAudioValueAction extends SetValueFromActivityAction {
    /**
     * Kept as its own field and cast to Activity and RxPermissionDispatcherActivity below, so this
     * action must be built with such an activity.
     */
    private Context context;

    public SetAudioValueAction(Context context, String title, String parentControlId, PdfField itemOptions) {
        super(context, parentControlId, itemOptions, title);
        this.context = context;
    }


    @Override
    public void setExternalValue(Object value) {
        // An empty string is the cleared state and is passed on unwrapped; any other value is
        // wrapped as a link before being notified.
        String url = (String) value;
        if (!url.isEmpty()) {
            url = PdfViewer.coverNotUploadedLink(url);
        }
        notifyValueChanged(url);
    }

    @Override
    public void run() {
        super.run();
        final String value = getItemOptions().value;
        if (value != null && !value.isEmpty()) {
            String[] items = {Utils.getLocalString("playButton", "Play"),
                            Utils.getLocalString("recordButton", "Record"),
                            Utils.getLocalString("clearButton", "Clear")};

            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cases follow the order of items above: 0 is Play, 1 is Record and 2 is
                    // Clear.
                    switch (which) {
                        case 0:
                            startPlaying(value);
                            break;
                        case 1:
                            startRecord();
                            break;
                        case 2:
                            clear();
                            break;
                    }
                }
            };


            new AlertDialog.Builder(context)
                    .setItems(items, handler)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        } else {
            startRecord();
        }
    }

    /**
     * Removes every %% from the stored value first, so for example %%abc%% becomes abc. A value
     * with no scheme is taken as a local file path and turned into a FileProvider URI with read
     * access granted; a value with a scheme is used as is. If no app can play audio, a toast is
     * shown instead.
     */
    private void startPlaying(String path) {
        Intent audioIntent = new Intent(Intent.ACTION_VIEW);
        path = path.replaceAll("%%", "");
        Uri uri = Uri.parse(path);
        if (StringUtils.isEmpty(uri.getScheme())) {
            File file = new File(path);
            uri = FileUtils.convertUriForFileProvider(context, file);
            audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        audioIntent.setDataAndType(uri, "audio/*");
        Activity act = (Activity) context;
        if (audioIntent.resolveActivity(context.getPackageManager()) != null) {
            act.startActivity(audioIntent);
        } else {
            String message = "No audio players found on device";
            Timber.e(message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private void clear() {
        setExternalValue("");
    }

    /**
     * Requests RECORD_AUDIO and WAKE_LOCK together. Recording starts only when both are declared
     * in the manifest and granted. When a grant is missing, a rationale dialog appears only if the
     * system says to show one for RECORD_AUDIO, and otherwise nothing happens. Undeclared
     * permissions give an error toast.
     */
    private void startRecord() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestReport(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        if (permissionsReport.isAllPermissionsContainsInManifest()) {
                            if (permissionsReport.isAllPermissionsGranted()) {
                                startIntent();
                            } else {
                                if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.RECORD_AUDIO)) {
                                    doShowRationale();
                                }
                            }
                        } else {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Audio permission is needed to record the sound")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    private void startIntent() {
        // Each recording gets a fresh file named from the current time in milliseconds with an
        // .mp4 extension, so each call uses a new name unless two fall in the same millisecond.
        Uri uri = Uri.fromFile(InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(System.currentTimeMillis() + ".mp4"));
        Intent intent = new SoundRecorderIntentBuilder(context).setFile(uri).build();
        // The builder may return null, which is treated like having no recorder installed.
        boolean isIntentSafe = intent != null && intent.resolveActivity(context.getPackageManager()) != null;
        if (isIntentSafe) {

            PdfField itemOptions = getItemOptions();
            intent.putExtra("fieldId", itemOptions.fieldId);
            // The current value is passed as image_uri when non-blank, the same key the drawing
            // action uses.
            if (StringUtils.isNotBlank(itemOptions.value)) {
                intent.putExtra("image_uri", itemOptions.value);
            }
            SBundle bundle = new SBundle(getParentControlId());
            bundle.getBundle().putString("activityResultType", "audio");
            bundle.getBundle().putInt("fieldId", itemOptions.fieldId);
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            getActivityStarter().startActivityForResult(intent, requestCode);

        } else {
            String message = "No sound recorders found on device";
            Timber.e(message);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_mic_black_48dp;
    }
}
