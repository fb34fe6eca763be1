/*
 * Background task that copies or downloads a URL into a local file, optionally showing a progress
 * dialog on the main thread while it runs. The destination is either preset through setDst or a
 * cached file derived from the URL, and an existing file is returned unchanged unless
 * isForceReplace is true. Failures are logged and flagged through isHasErrors instead of thrown,
 * and the destination is returned regardless.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FileDownloadTask extends AsyncTask<Void, Void, File> {
    protected String url = "";
    protected ProgressDialog dlg = null;
    protected boolean showProgressDlg = true;
    protected Context context;
    protected boolean permanentStorage = false;
    private boolean forceReplace;
    private File dst = null;

    private boolean hasErrors = false;

    public FileDownloadTask(Context context, String url, boolean showDialog) {
        this.forceReplace = false;
        this.showProgressDlg = showDialog;
        this.url = url;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        hasErrors = false;
        if (showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        // This local shadows the field so that a derived cache file is never stored back into the
        // task.
        File dst = getDst();
        try {
            if (dst == null) {
                dst = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, 2);
            }
            // forceReplace is set false in the constructor and has no setter, so existing files
            // are reused unless a subclass overrides isForceReplace.
            if (dst.exists() && !isForceReplace()) {
                return dst;
            }
            Uri uri = Uri.parse(url);
            // A path starting with "/" or a file: URI is copied from the local file system, e.g.
            // "/sdcard/doc.pdf".
            if (url.startsWith("/") || "file".equals(uri.getScheme())) {
                FileUtils.copy(new File(uri.getPath()), dst);
            } else {
                if (StringUtils.isBlank(uri.getScheme())) {
                    uri = Uri.parse("http://" + url);
                }

                FileDownloader.download(uri.toString(), dst);
            }
        } catch (Exception e) {
            hasErrors = true;
            Timber.e(e, "On file save");
        }
        // On failure this may be a partial file, or null if the destination could not be created,
        // so callers must check isHasErrors.
        return dst;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File dst) {
        // Dismissal is wrapped because the dialog's window may already be gone when the task
        // finishes.
        try {
            if (showProgressDlg && dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            Timber.e(e, "onPostExecute");
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }
}
