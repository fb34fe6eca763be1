/*
 * Handles a browser button press: when the button is set to download a file, it fetches the file
 * and opens it in a viewer app; otherwise it falls back to the normal form-button behaviour in
 * SFormButtonClick. The URL comes from the button itself, or else from the current form item's raw
 * value under the button's URL field. Empty or invalid URLs stop with a toast before any download
 * starts.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.XLSXDownloadTask;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SBrowserDownloadFileListener extends SFormButtonClick {

    private Context context;


    public SBrowserDownloadFileListener(Context context, Control control, SFormValue formValue) {
        super(control, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        BrowserButton browserButton = BrowserButton.getBrowserControl(getControl());

        // A missing browser control or one without file download behaves like any other form
        // button.
        if (browserButton == null || !browserButton.isFileDownload()) {
            super.execute();
            return;
        }

        String url = browserButton.getUrl();
        if (StringUtils.isEmpty(url)) {
            // This fallback assumes the parent form value has a data source item.
            url = getParentFormValue().getDatasourceItem().getRawValues().get(browserButton.getUrlFieldId());
            if (!StringUtils.isNotEmpty(url)) {
                Toast.makeText(context, "Nothing to download", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(context, "Can not download. Incorrect url", Toast.LENGTH_SHORT).show();
            return;
        }

        XLSXDownloadTask task = new XLSXDownloadTask(context, url, true) {
            @Override
            protected void onPostExecute(File uri) {
                // The base task's own post-processing runs first, before its error flag and MIME
                // type are read.
                super.onPostExecute(uri);
                Intent intent;
                if (!isHasErrors()) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(FileUtils.convertUriForFileProvider(context, uri), getMimeType());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // resolveActivity checks that some app can open this MIME type, so a missing
                    // viewer shows a toast instead of failing in startActivity.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Timber.e("No viewers found on device");
                        Toast.makeText(context, "No viewers found on device", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A device that is connected but failed the download is told of a network
                    // error; an offline device is told there is no internet connection.
                    String message = Utils.isConnected()
                            ? Utils.getLocalString("networkErrorTitle", "Network error")
                            : Utils.getLocalString("noInternetConnection", "No internet connection");

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute();
    }

}
