/*
 * Runs a GET request off the main thread and hands the body text to an AsyncHandler on the main
 * thread. doInBackground builds the URL from the base string plus the optional query params,
 * executes the request synchronously and keeps any failure in error. onPostExecute then calls
 * onSuccess with the body, or onError with that stored exception.
 */
package com.solrafen.snappii.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

class GetRequest extends AsyncTask<Void, Void, String> {
    private final OkHttpClient client;
    private final String url;
    private final RequestParams params;
    private final AsyncHandler<String> handler;
    private Exception error;

    GetRequest(OkHttpClient client, String url, RequestParams params, AsyncHandler<String> handler) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (params != null) {
            params.addToUri(uri);
        }
        Request request = new Request.Builder().get().url(uri.build().toString()).build();
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check, so a failed response's text becomes the
            // NetworkException message.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new NetworkException(body, response.code());
            }
            return body;
        } catch (Exception e) {
            Timber.e(e, "GET " + url);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (handler == null) {
            return;
        }
        if (error == null) {
            handler.onSuccess(result);
        } else {
            handler.onError(error);
        }
    }
}
