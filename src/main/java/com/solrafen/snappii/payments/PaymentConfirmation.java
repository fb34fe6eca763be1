/*
 * Immutable charge outcome. StripeChargeService gives a null message on success and the Stripe or
 * server message on failure.
 */
package com.solrafen.snappii.payments;

public class PaymentConfirmation {

    private final boolean success;
    private final String errorMessage;

    public PaymentConfirmation(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
