/*
 * Copies the content behind a Uri into a cached file in the app's downloads storage on a
 * background thread and returns the copy's absolute path. Only the first Uri passed to execute is
 * used, and any exception is logged, giving an empty string as the result.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.common.io.ByteStreams;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class ResolveFileContentTask extends AsyncTask<Uri, Void, String> {
    private Context context;

    public ResolveFileContentTask(Context context) {
        this.context = context;
    }

    @Override
    protected final String doInBackground(Uri... params) {
        Uri uri = params[0];
        try {
            // copy the content behind the uri into a local cached file
            String displayName = FileUtils.getFilenameFromUri(context, uri);
            String extension = FileUtils.getFileExtension(displayName);
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                // The Uri path and the extension of the display name are passed to newCachedFile
                // to obtain the target file.
                File tmpFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(uri.getPath(), extension);
                OutputStream out = new FileOutputStream(tmpFile);
                ByteStreams.copy(in, out);
                out.close();
                return tmpFile.getAbsolutePath();
            } finally {
                // The input stream is closed here whether the copy returns or throws.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }
}
