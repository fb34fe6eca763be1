/*
 * Turns an API error body into the matching exception and maps exceptions to user-facing messages.
 * fromResponse parses the JSON into the private mirror classes with Gson. It picks
 * AuthenticationTokenExpiredException for a data source error whose internal code is -2, and
 * SnappiiApiException for everything else. getLocalizedMessageError and the two is...Exception
 * checks read the code back through getSnappiiApiErrorCode.
 */
package com.solrafen.snappii.network.exceptions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.json.adapters.primitives.BooleanAdapter;
import com.solrafen.snappii.utils.Utils;

public class SnappiiApiExceptionHelper {
    public static SnappiiApiException fromResponse(String response, int httpErrorCode) {
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(boolean.class, new BooleanAdapter())
                .create();

        // Expects a JSON object with an "error" member. The fields of ApiError are read right
        // after this line without a null check.
        ApiError apiError = gson.fromJson(response, ApiErrorContainer.class).error;

        int snappiiErrorCode = apiError.code;
        String message = apiError.message;

        SnappiiApiException apiException = null;

        InternalErrorInfo internalErrorInfo = apiError.internalErrorInfo;
        // The internal code is examined only for DATA_SOURCE_ERROR (37), and only when
        // internalErrorInfo is present.
        if (snappiiErrorCode == SnappiiApiErrorCode.DATA_SOURCE_ERROR.apiCode && internalErrorInfo != null) {
            int internalErrorCode = internalErrorInfo.code;

            switch (internalErrorCode) {
                case -2:
                    // The internal code, not 37, is stored as this exception's API code.
                    // getSnappiiApiErrorCode therefore maps -2 through fromInt, and since no
                    // constant matches it, the result is UNKNOWN_ERROR.
                    apiException = new AuthenticationTokenExpiredException(message, httpErrorCode, internalErrorCode);
                    break;
            }
        }

        // Reached for every other API code, and for data source errors with any other internal
        // code. The API code is kept as given.
        if (apiException == null) {
            apiException = new SnappiiApiException(message, httpErrorCode, snappiiErrorCode);
        }
        return apiException;
    }

    /**
     * Starts from the server message and replaces it with a local string only for the four codes
     * below. The server message is passed as the second argument to getLocalString.
     */
    public static String getLocalizedMessageError(SnappiiApiException error) {
        String localizedErrorMessage = error.getMessage();
        SnappiiApiErrorCode httpErrorCode = error.getSnappiiApiErrorCode();
        switch (httpErrorCode) {
            case PDF_PASSWORD_PROTECTED:
                localizedErrorMessage = Utils.getLocalString("CommandExceptionCode31", localizedErrorMessage);
                break;
            case USER_ID_DISABLED:
                localizedErrorMessage = Utils.getLocalString("CommandExceptionCode21", localizedErrorMessage);
                break;
            case APP_IS_DISABLED:
                localizedErrorMessage = Utils.getLocalString("CommandExceptionCode22", localizedErrorMessage);
                break;
            case FORM_IS_NOT_FOUND:
                localizedErrorMessage = Utils.getLocalString("CommandExceptionCode36", localizedErrorMessage);
                break;
        }
        return localizedErrorMessage;
    }

    /**
     * The instanceof test also makes null and non-API throwables return false.
     */
    public static boolean isUserDisabledException(Throwable e) {
        return e instanceof SnappiiApiException &&
                SnappiiApiErrorCode.USER_ID_DISABLED.equals(((SnappiiApiException) e).getSnappiiApiErrorCode());
    }

    public static boolean isAppDisabledException(Throwable e) {
        return e instanceof SnappiiApiException &&
                SnappiiApiErrorCode.APP_IS_DISABLED.equals(((SnappiiApiException) e).getSnappiiApiErrorCode());
    }

    /**
     * Mirrors the JSON shape {"error": {"code", "message", "internalErrorInfo": {"code"}}}. Field
     * names must match the JSON keys because Gson reads them by name and no SerializedName is
     * used.
     */
    private static class ApiErrorContainer {
        ApiError error;
    }

    private static class ApiError {
        int code;
        String message;
        InternalErrorInfo internalErrorInfo;
    }

    private static class InternalErrorInfo {
        int code;
    }
}
