/*
 * Builds a one-item payment from the values entered on a form. getAllValues flattens nested
 * sub-forms into one list. makePaymentItem picks out the id, total and description by matching
 * each value's control id against the fields configured in the PaymentControl. getPaymentDetails
 * adds that item, with the configured currency, mode and any non-empty shipping address, before
 * calculating the amount.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StaticSourceImpl extends PaymentSourceImpl {

    private final String TAG = StaticSourceImpl.class.getSimpleName();

    private SFormValue formValue;
    private PaymentControl paymentControl;

    public StaticSourceImpl(PaymentSettings paymentSettings, SFormValue formValue, PaymentControl paymentControl) {
        super(paymentSettings);
        this.formValue = formValue;
        this.paymentControl = paymentControl;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress) throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        PaymentDetails paymentDetails = new PaymentDetails(paymentSettings.getCurrency(), paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());

        if (!shippingAddress.isEmpty()) {
            paymentDetails.setShippingAddress(shippingAddress);
        }
        paymentDetails.addPaymentItem(makePaymentItem(getAllValues(formValue.getValues())));
        paymentDetails.calculatePaymentAmount();
        return paymentDetails;
    }

    /**
     * Recurses into each nested SFormValue so fields inside sub-forms are matched too; the order
     * is depth-first, with a sub-form's fields taking the sub-form's place in the list.
     */
    private ArrayList<SValue> getAllValues(List<SValue> values) {
        ArrayList<SValue> list = new ArrayList<>();
        for (SValue value : values) {
            if (value instanceof SFormValue)
                list.addAll(getAllValues(((SFormValue) value).getValues()));
            else
                list.add(value);
        }
        return list;
    }

    /**
     * A price of "0" and a quantity of "1" are the defaults kept when no value matches.
     */
    protected PaymentItem makePaymentItem(List<SValue> list) {
        String itemId = "";
        String price = String.valueOf(0);
        String itemDescription = "";
        String quantity = String.valueOf(1);

        // Later matches overwrite earlier ones, so if two controls match the same configured
        // field, the last in flattened order wins.
        for (SValue value : list) {
            if (value == null) {
                continue;
            }
            String controlId = value.getControlId();
            // The checks are exclusive and run in the order id, total, description, so a control
            // configured for more than one role fills only the first.
            if (paymentControl.getItemIdField().equals(controlId)) {
                itemId = value.getTextValue();
            } else if (paymentControl.getTotalAmountField().equals(controlId)) {
                price = value.getTextValue();
            } else if (paymentControl.getDescriptionField().equals(controlId)) {
                itemDescription = value.getTextValue();
            }
        }
        // Quantity is always one here, and a price text that does not parse still yields a zero
        // price through the base parser.
        PaymentItem paymentItem = super.getPaymentItem(itemId, price, quantity);
        paymentItem.setDescription(itemDescription);
        return paymentItem;
    }

}
