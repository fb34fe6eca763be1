/*
 * Downloads a URL into a local file with a GET request. A non-success status throws
 * NetworkException carrying that status before any file is touched. The body is streamed into the
 * target path plus a .part suffix, for example x.pdf.part, and is renamed onto the target only
 * after the copy completes.
 */
package com.solrafen.snappii.network;

import com.solrafen.snappii.network.exceptions.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

public class FileDownloader {

    public static void download(String url, File file) throws IOException, NetworkException {
        download(HttpUrl.get(url), file, HttpClientFactory.createHttpClient());
    }

    public static void download(HttpUrl url, File file, OkHttpClient client) throws IOException, NetworkException {
        Request request = new Request.Builder().get().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new NetworkException("Error loading file " + url, response.code());
            }
            ResponseBody body = response.body();
            File tmp = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(tmp)) {
                IOUtils.copy(body.byteStream(), out);
            }
            // When the rename fails, the part file is removed so nothing is left behind, and
            // IOException is thrown.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Can't write " + file);
            }
        }
    }
}
