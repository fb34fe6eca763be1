/*
 * Network error that carries the API's own error code next to the HTTP code. The raw int is kept,
 * so codes missing from SnappiiApiErrorCode remain readable through getSnappiiCode.
 */
package com.solrafen.snappii.network.exceptions;

public class SnappiiApiException extends NetworkException {
    private int snappiiCode;

    public SnappiiApiException(String message, int httpErrorCode, int snappiiErrorCode) {
        super(message, httpErrorCode);
        this.snappiiCode = snappiiErrorCode;
    }

    public int getSnappiiCode() {
        return snappiiCode;
    }

    /**
     * Converts on every call. Any code without a constant becomes UNKNOWN_ERROR.
     */
    public SnappiiApiErrorCode getSnappiiApiErrorCode() {
        return SnappiiApiErrorCode.fromInt(snappiiCode);
    }
}
