/*
 * Builds a one-item payment from the data source record behind the current form. getPaymentDetails
 * creates the PaymentDetails with the configured currency, symbol and live mode, and attaches the
 * shipping address only when it is not empty. makePaymentItem then reads the id, total and
 * description fields named by the PaymentControl from that record. It passes them to the shared
 * parser in PaymentSourceImpl before totals are calculated.
 */
package com.solrafen.snappii.payments.sources;

import com.solrafen.snappii.config.PaymentSettings;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.payments.PaymentDetails;
import com.solrafen.snappii.payments.PaymentItem;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

public class DatasourceSourceImpl extends PaymentSourceImpl {

    private final String TAG = DatasourceSourceImpl.class.getSimpleName();

    private SFormValue formValue;
    private PaymentControl paymentControl;

    public DatasourceSourceImpl(PaymentSettings paymentSettings, SFormValue formValue, PaymentControl paymentControl) {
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
        // The item is read from the parent of the form's data source item, not from the item
        // itself, and the amount is calculated only after the item is added.
        paymentDetails.addPaymentItem(makePaymentItem(formValue.getDatasourceItem().getParentItem()));
        paymentDetails.calculatePaymentAmount();
        return paymentDetails;
    }

    private PaymentItem makePaymentItem(DatasourceItem item) {
        SValue idValue = DataSourceUtils.getValueFromDSByFiledId(item, paymentControl.getItemIdField());
        SValue totalValue = DataSourceUtils.getValueFromDSByFiledId(item, paymentControl.getTotalAmountField());
        SValue descriptionValue = DataSourceUtils.getValueFromDSByFiledId(item, paymentControl.getDescriptionField());

        // A field missing from the record becomes "", which the base parser turns into a zero
        // price instead of failing.
        String itemId = idValue != null ? idValue.getTextValue() : "";
        String priceValue = totalValue != null ? totalValue.getTextValue() : "";
        String itemDescription = descriptionValue != null ? descriptionValue.getTextValue() : "";

        // Quantity is fixed at one, so a total of "19.99" gives a single unit priced 19.99.
        PaymentItem pi = super.getPaymentItem(itemId, priceValue, String.valueOf(1));
        pi.setDescription(itemDescription);

        return pi;
    }

}
