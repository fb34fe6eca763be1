/*
 * Downloads a URL into the app's download cache, naming the file with an extension derived from
 * its MIME type. The type comes from the URL's extension, or, when the URL has none, from the
 * content-type header of a HEAD request. doInBackground resolves the type before setting the
 * destination, then lets the base class download. getMimeType exposes the result afterwards.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class XLSXDownloadTask extends FileDownloadTask {

    private String mimeType = "";

    public XLSXDownloadTask(Context context, String url,
                            boolean canUseCache) {
        super(context, url, canUseCache);
    }

    @Override
    protected void onPreExecute() {
        // The base pre-execute step is skipped when there is no connection.
        if (Utils.isConnected())
            super.onPreExecute();
    }

    @Override
    protected File doInBackground(Void... params) {
        mimeType = getMimeTypeFromUrl(url);
        // An empty type gives an empty extension. A type that MimeTypeMap does not know gives
        // null.
        String ext = StringUtils.isNotEmpty(mimeType) ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : "";
        setDst(InternalStorageProvider.getInstance().getAppStorage()
                .downloads().newCachedFile(url, ext));
        return super.doInBackground(params);
    }

    private String getMimeTypeFromUrl(String url) {
        String muType = "";

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (StringUtils.isNotBlank(ext)) {
            // Returns null for an unknown extension, which getMimeType treats the same as empty.
            muType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } else {
            // No extension in the URL: ask the server for the content type
            OkHttpClient client = HttpClientFactory.createHttpClient();
            Request request = new Request.Builder()
                    .head()
                    .url(url)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String tempType = response.header("content-type");
                    if (StringUtils.isNotEmpty(tempType))
                        muType = tempType;
                } else
                    throw new IOException("Server request is unsuccessful");
            } catch (IOException e) {
                Timber.e("Can't determine mime type from server");
            }
        }
        return muType;
    }

    public String getMimeType() {

        return StringUtils.isNotEmpty(mimeType) ? mimeType : "*/*";
    }

}
