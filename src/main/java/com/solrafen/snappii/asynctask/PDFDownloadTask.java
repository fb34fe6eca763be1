/*
 * Downloads a PDF into a cached file named from the URL with a "pdf" extension, and optionally
 * opens it in a PDF viewer afterwards. The constructor presets the destination, so the base task
 * never derives its own file name.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;

import timber.log.Timber;

public class PDFDownloadTask extends FileDownloadTask {

    private boolean showPDFAfterDownload = false;

    public PDFDownloadTask(Context context, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
        super(context, url, showProgressDlg);
        setDst(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf"));
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File dst) {
        // The base class dismisses the progress dialog first.
        super.onPostExecute(dst);

        if (showPDFAfterDownload) {
            // The path goes to the viewer intent together with this app's FileProvider authority.
            // resolveActivity checks that some app can handle the intent before it is started;
            // otherwise the user sees a toast.
            Intent intent = PdfViewerIntent.create(context, dst.getAbsolutePath(), "com.snappii_corp.task_manager.fileprovider");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                String msg = "No PDF viewers found on device";
                Timber.e(msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

}
