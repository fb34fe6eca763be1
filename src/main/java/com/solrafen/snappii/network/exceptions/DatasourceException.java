/*
 * Groups data source errors under SnappiiApiException. Its constructor is package-private, so only
 * this package can call it.
 */
package com.solrafen.snappii.network.exceptions;

public class DatasourceException extends SnappiiApiException {
    DatasourceException(String message, int httpErrorCode, int snappiiErrorCode) {
        super(message, httpErrorCode, snappiiErrorCode);
    }
}
