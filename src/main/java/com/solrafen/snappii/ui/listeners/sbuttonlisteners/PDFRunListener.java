/*
 * Runs a PDFDownloadTask for the button's URL. When the task finishes, it refreshes the view if
 * the view implements Refreshable, so the button's appearance can update.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloadTask;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads the button's PDF (once; it is cached) and shows it in a PDF viewer; the button then shows it is loaded.
 */
public class PDFRunListener implements Executor {
    private final Context context;
    private final String url;
    private final SView view;

    public PDFRunListener(Context context, String url, SView view) {
        this.context = context;
        this.url = url;
        this.view = view;
    }

    @Override
    public void execute() {
        // A null or blank URL shows a generic error toast and starts no download.
        if (StringUtils.isBlank(url)) {
            Toast.makeText(context, Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
            return;
        }
        new PDFDownloadTask(context, url, true, true) {
            @Override
            protected void onPostExecute(File dst) {
                // The super call comes first so the task's own post-download handling runs before
                // the view is refreshed.
                super.onPostExecute(dst);
                if (view instanceof Refreshable) {
                    ((Refreshable) view).refresh();
                }
            }
        }.execute();
    }
}
