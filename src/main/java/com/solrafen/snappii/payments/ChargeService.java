/*
 * Charges a payment and reports the outcome as a PaymentConfirmation.
 */
package com.solrafen.snappii.payments;

import java.io.IOException;

public interface ChargeService {

    PaymentConfirmation charge(PaymentDetails details) throws IOException;
}
