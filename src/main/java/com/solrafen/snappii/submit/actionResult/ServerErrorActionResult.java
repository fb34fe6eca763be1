/*
 * Wraps an API exception as an action result that always reports failure, with the helper's
 * localized message for that exception as its text.
 */
package com.solrafen.snappii.submit.actionResult;

import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;

/**
 * This kind of result is used when a server returns error for some action
 */
public class ServerErrorActionResult extends ActionResult {

    private SnappiiApiException exception;

    /**
     * The exception should not be null, because isRecoverableAfterError calls a method on it.
     */
    public ServerErrorActionResult(SnappiiApiException exception) {
        this.exception = exception;
    }

    @Override
    public String getResult() {
        return SnappiiApiExceptionHelper.getLocalizedMessageError(exception);
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public boolean isRecoverableAfterError() {
        // Recovery is ruled out only for the disabled-user, disabled-app and missing-form codes.
        // Any other code, including null, counts as recoverable because a constant never equals
        // null.
        SnappiiApiErrorCode code = exception.getSnappiiApiErrorCode();
        return !(SnappiiApiErrorCode.USER_ID_DISABLED.equals(code)
                || SnappiiApiErrorCode.APP_IS_DISABLED.equals(code)
                || SnappiiApiErrorCode.FORM_IS_NOT_FOUND.equals(code));
    }

    public SnappiiApiException getException() {
        return exception;
    }
}
