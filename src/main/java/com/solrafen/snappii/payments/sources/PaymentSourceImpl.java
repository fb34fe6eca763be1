/*
 * Base for all payment sources: it holds the PaymentSettings that subclasses use for currency and
 * mode, and turns text read from form fields into a PaymentItem.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;

import timber.log.Timber;

public abstract class PaymentSourceImpl {
    private final String TAG = PaymentSourceImpl.class.getSimpleName();

    /**
     * Package-private so the subclasses in this package can read currency and live mode directly.
     */
    PaymentSettings paymentSettings;

    public PaymentSourceImpl(PaymentSettings paymentSettings) {
        this.paymentSettings = paymentSettings;
    }

    public abstract PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException;

    /**
     * Both texts are parsed leniently: a failure is logged and the value falls back to zero, so a
     * price of "abc" gives 0, and a quantity of "2.5" gives 0 because Integer.valueOf accepts only
     * whole numbers.
     */
    protected PaymentItem getPaymentItem(String itemName, String priceViewText, String quantityViewText) {
        int quantity = 0;
        try {
            quantity = Integer.valueOf(quantityViewText);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        BigDecimal price = BigDecimal.ZERO;
        try {
            price = new BigDecimal(priceViewText);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

        return new PaymentItem(itemName, price).setQuantity(quantity);
    }

}
