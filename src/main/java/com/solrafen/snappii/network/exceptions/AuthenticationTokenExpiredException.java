/*
 * A data source error that SnappiiApiExceptionHelper creates with the internal error code stored
 * in place of the API code.
 */
package com.solrafen.snappii.network.exceptions;

public class AuthenticationTokenExpiredException extends DatasourceException {

    public AuthenticationTokenExpiredException(String message, int httpErrorCode, int snappiiErrorCode) {
        super(message, httpErrorCode, snappiiErrorCode);
    }
}
