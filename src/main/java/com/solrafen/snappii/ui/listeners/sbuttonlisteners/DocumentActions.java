/*
 * Static helpers shared by document buttons. One starts a picker for a MIME type, and its result
 * returns through ActivityResultBus keyed by the control id. The other opens a path or URI in a
 * viewer app. Both check that some app resolves the intent, and show a toast instead of starting
 * when none does.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

final class DocumentActions {

    private DocumentActions() {
    }

    /** Lets the user pick a file of the type from another app; it comes back as the control's activity result. */
    static void pickFile(Context context, String controlId, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "No applications to pick a file found on device", Toast.LENGTH_LONG).show();
            return;
        }
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    static void openFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(path);
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = FileUtils.convertUriForFileProvider(context, new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, mimeType);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Timber.e("No application to open %s found on device", mimeType);
            Toast.makeText(context, "No application to open the document found on device", Toast.LENGTH_LONG).show();
        }
    }
}
