package com.solrafen.snappii.network;

import com.solrafen.snappii.network.exceptions.NetworkException;

/**
 * Outcome of a synchronous server call: the response text, or the error.
 */
public class SyncCallResult {
    public String validResponse;
    public NetworkException exception;
    public int errorCode;
    public String errorMessage;

    public boolean hasError() {
        return exception != null;
    }

    /**
     * @return the response text, null when the call failed
     */
    public static String getStringResult(SyncCallResult result) {
        return result == null || result.hasError() ? null : result.validResponse;
    }
}
