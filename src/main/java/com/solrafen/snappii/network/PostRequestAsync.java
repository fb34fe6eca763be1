/*
 * Runs a PostRequest's blocking execute on an AsyncTask background thread. It then hands the
 * result to an AsyncHandler on the main thread: the response string on success, or the stored
 * exception on error.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;

import com.solrafen.snappii.interfaces.AsyncHandler;

@Deprecated
public class PostRequestAsync extends AsyncTask<Void, Void, SyncCallResult> {
    private final PostRequest postRequest;
    private final AsyncHandler<String> handler;

    public PostRequestAsync(PostRequest postRequest, AsyncHandler<String> handler) {
        this.postRequest = postRequest;
        this.handler = handler;
    }

    @Override
    protected SyncCallResult doInBackground(Void... voids) {
        return postRequest.execute();
    }

    @Override
    protected void onPostExecute(SyncCallResult syncCallResult) {
        super.onPostExecute(syncCallResult);

        // execute always returns a result, so syncCallResult is not null here; the branch depends
        // only on hasError.
        if (!syncCallResult.hasError()) {
            handler.onSuccess(syncCallResult.validResponse);
        } else {
            handler.onError(syncCallResult.exception);
        }
    }
}
