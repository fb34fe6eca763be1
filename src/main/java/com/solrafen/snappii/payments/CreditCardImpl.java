/*
 * Read-only card data: number, expiry, CVC, holder name, billing address, and the id of a
 * previously saved card.
 */
package com.solrafen.snappii.payments;

public interface CreditCardImpl {

    String getNumber();

    int getExpMonth();

    int getExpYear();

    String getCVC();

    String getCardholderName();

    String getAddressLine1();

    String getAddressLine2();

    String getAddressCity();

    String getAddressState();

    String getAddressZip();

    String getAddressCountry();

    String getCardId();
}
