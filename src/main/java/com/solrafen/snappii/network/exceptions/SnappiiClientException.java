/*
 * Checked base exception for client-side failures such as ParseResponseException. Its constructors
 * pass the message and cause straight to Exception.
 */
package com.solrafen.snappii.network.exceptions;

public class SnappiiClientException extends Exception {
    public SnappiiClientException() {
    }

    public SnappiiClientException(String message) {
        super(message);
    }

    public SnappiiClientException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SnappiiClientException(Throwable throwable) {
        super(throwable);
    }
}
