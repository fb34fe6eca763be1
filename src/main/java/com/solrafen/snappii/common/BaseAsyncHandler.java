/*
 * Callback that forwards success and error results to an optional parent handler. Without a
 * parent, successes are dropped and errors are logged through Timber.
 */
package com.solrafen.snappii.common;

import com.solrafen.snappii.interfaces.AsyncHandler;

import timber.log.Timber;

public class BaseAsyncHandler<T> implements AsyncHandler<T> {

    private AsyncHandler<T> parentHandler;

    public BaseAsyncHandler() {
    }

    public BaseAsyncHandler(AsyncHandler<T> parentHandler) {
        this.parentHandler = parentHandler;
    }

    @Override
    public void onSuccess(T result) {
        if (parentHandler != null) {
            parentHandler.onSuccess(result);
        }
    }

    @Override
    public void onError(Exception e) {
        if (parentHandler != null) {
            parentHandler.onError(e);
        } else {
            Timber.e(e);
        }
    }
}
