package com.solrafen.snappii.ui.validation;

/**
 * Outcome of a check: status 0 is valid; otherwise the message is the localization key of what is wrong, and the
 * control and page say where.
 */
public class ValidationResult {
    public static final ValidationResult OK = new ValidationResult(0, null, null, 0);

    private final int status;
    private final String message;
    private final String controlId;
    private final int page;

    private ValidationResult(int status, String message, String controlId, int page) {
        this.status = status;
        this.message = message;
        this.controlId = controlId;
        this.page = page;
    }

    public static ValidationResult error(String message) {
        return new ValidationResult(1, message, null, 0);
    }

    ValidationResult at(String controlId, int page) {
        return new ValidationResult(status, message, controlId, page);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getControlId() {
        return controlId;
    }

    public int getPage() {
        return page;
    }
}
