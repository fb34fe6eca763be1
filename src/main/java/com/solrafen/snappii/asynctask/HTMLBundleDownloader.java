/*
 * Downloads a zip archive from a URL, unpacks it into a cache directory tied to that URL, and then
 * tells the web view to show the HTML bundle. onPreExecute shows a modal progress dialog on the
 * web view's context. doInBackground fetches and unzips only when the directory is missing,
 * keeping it in resultDir. onPostExecute closes the dialog and triggers the display.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class HTMLBundleDownloader extends AsyncTask<String, Void, File> {
    private String zipFileURL = "";
    private ProgressDialog dlg;

    private SWebView sWebView;
    private File resultDir;

    public HTMLBundleDownloader(String zipFileURL, SWebView sWebView) {
        super();
        this.zipFileURL = zipFileURL;
        this.sWebView = sWebView;
    }

    @Override
    protected void onPreExecute() {
        dlg = ProgressDialog.show(sWebView.getContext(), "", Utils.getLocalString("loadingLabel"), true);
    }

    @Override
    protected File doInBackground(String... args) {
        try {
            // The cache entry is keyed by the URL, so an existing directory means the bundle was
            // already unpacked and the download is skipped.
            resultDir = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(zipFileURL);

            if (resultDir == null) {
                return null;
            }
            if (!resultDir.exists()) {

                // The directory is made before the request; if anything fails, the catch deletes
                // it so a later run downloads again.
                resultDir.mkdir();

                OkHttpClient okHttpClient = HttpClientFactory.createHttpClient();

                Request request = new Request.Builder().get().url(zipFileURL).build();
                Response response = okHttpClient.newCall(request).execute();

                // An unsuccessful status is raised as an exception with the response message, so
                // it takes the same cleanup path.
                if (!response.isSuccessful()) {
                    throw new Exception(response.message());
                }

                FileUtils.unzip(response.body().byteStream(), resultDir);
            }

        } catch (Exception e) {
            Timber.e(e, "HTMLBundleDownloader on doInBackground:");
            org.apache.commons.io.FileUtils.deleteQuietly(resultDir);
        }

        return resultDir;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        if (dlg != null) {
            dlg.dismiss();
        }

        // Runs whether or not the download worked, and is not handed the returned directory.
        sWebView.showHtmlBundle();
    }
}
