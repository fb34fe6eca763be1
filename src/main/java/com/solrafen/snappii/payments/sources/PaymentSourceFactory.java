/*
 * Chooses the payment source from the control's configured source type: the shopping cart for
 * "shoppingCart", the form's data source record for "currentDataSource", and the form's input
 * fields otherwise.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.values.SFormValue;

public class PaymentSourceFactory {

    public static PaymentSourceImpl getChoiceSourceImpl(PaymentSettings paymentSettings, PaymentControl paymentControl, SFormValue formValue, int userId) {
        switch(paymentControl.getPaymentSourceType()) {
            case "shoppingCart":
                return new ShoppingCartSourceImpl(paymentSettings, -2, userId);
            case "currentDataSource":
                return new DatasourceSourceImpl(paymentSettings, formValue, paymentControl);
            case "inputFields":
            // "inputFields" and any unrecognised type both fall through to the input-field source
            // rather than failing.
            default:
                return new StaticSourceImpl(paymentSettings, formValue, paymentControl);
        }
    }

}
