/*
 * Client exception that also carries the HTTP status of the failed response, such as the
 * response.code() that FileDownloader and GetRequest pass in.
 */
package com.solrafen.snappii.network.exceptions;

public class NetworkException extends SnappiiClientException {
    private final int httpErrorCode;

    public NetworkException(String message, int httpErrorCode) {
        super(message);
        this.httpErrorCode = httpErrorCode;
    }

    public NetworkException(String message, Throwable throwable, int httpErrorCode) {
        super(message, throwable);
        this.httpErrorCode = httpErrorCode;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }
}
