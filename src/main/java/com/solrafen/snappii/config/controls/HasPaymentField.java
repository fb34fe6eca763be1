package com.solrafen.snappii.config.controls;

/**
 * An input whose value is a field of a payment (amount, card number...).
 */
public interface HasPaymentField {

    String getPaymentFieldType();
}
