/*
 * Maps the numeric error codes returned by the API to named constants. The numbers are not
 * contiguous, so fromInt checks the constants one by one. Any code not listed falls back to
 * UNKNOWN_ERROR.
 */
package com.solrafen.snappii.network.exceptions;

public enum SnappiiApiErrorCode {
    UNKNOWN_ERROR(0),
    ACCOUNT_NOT_ACTIVATED(7),
    USER_IS_PREDEFINED(18),
    MEMBER_ID_NOT_FOUND(19),
    MEMBER_ID_NOT_AVAILABLE(20),
    USER_ID_DISABLED(21),
    APP_IS_DISABLED(22),
    UPLOAD_DATA_DUPLICATE_COLUMN(23),
    UPLOAD_DATA_NO_COLUMN(24),
    UPLOAD_DATA_INCORRECT_FILE_FORMAT(25),
    UPLOAD_DATA_INCORRECT_COLUMN_FORMAT(26),
    SNAPPII_USER_ALREADY_EXISTS(29),
    USER_EMAIL_IS_INVALID(30),
    PDF_PASSWORD_PROTECTED(31),
    FORM_IS_NOT_FOUND(36),
    DATA_SOURCE_ERROR(37);


    public final int apiCode;

    SnappiiApiErrorCode(int apiCode) {
        this.apiCode = apiCode;
    }

    /**
     * For example, fromInt(21) returns USER_ID_DISABLED, while fromInt(8) and fromInt(0) both
     * return UNKNOWN_ERROR.
     */
    public static SnappiiApiErrorCode fromInt(int value) {
        for (SnappiiApiErrorCode code : SnappiiApiErrorCode.values()) {
            if (code.apiCode == value) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
