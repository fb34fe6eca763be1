/*
 * Collects the line items of a payment and works out subtotal, tax, shipping and total in the
 * given currency. Callers add items, optionally set a shipping address, then call
 * calculatePaymentAmount before reading getSubtotal or getTotal, which are null until then. With
 * an address, the subtotal is sent with the country and state through NewSnappiiRequestor in a
 * blocking call, and the returned shipping and tax amounts are added. Without one, total is the
 * subtotal plus the stored tax and shipping.
 */
package com.solrafen.snappii.payments;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.GetTaxAndShippingCommand;
import com.solrafen.snappii.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PaymentDetails {
    private final String TAG = PaymentDetails.class.getSimpleName();
    private String currencyCode;
    private boolean useLiveMode;
    private String currencySymbol;
    /**
     * Start at zero and are replaced only by a successful lookup, so a later call without an
     * address still adds amounts from an earlier lookup.
     */
    private BigDecimal shippingAmount = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    private BigDecimal total;
    private BigDecimal subtotal;
    private List<PaymentItem> paymentItems = new ArrayList<>();
    private SAddressInputValue.Address shippingAddress;

    public PaymentDetails(String currencyCode, String currencySymbol, boolean useLiveMode) {
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.useLiveMode = useLiveMode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isUseLiveMode() {
        return useLiveMode;
    }

    public BigDecimal getShippingAmount() {
        return shippingAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public List<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    /**
     * Appends to the current list rather than replacing it, so calling it twice keeps both
     * batches.
     */
    public void setPaymentItems(List<PaymentItem> paymentItems) {
        this.paymentItems.addAll(paymentItems);
    }

    public void addPaymentItem(PaymentItem paymentItem) {
        this.paymentItems.add(paymentItem);
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public SAddressInputValue.Address getShippingAddress() {
        return shippingAddress;
    }

    public PaymentDetails setShippingAddress(SAddressInputValue.Address shippingAddress) {
        this.shippingAddress = shippingAddress;
        return this;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * An address that is present but empty is rejected, while a null address skips the tax and
     * shipping lookup. IOException and WrongAddressException come from that lookup.
     */
    public void calculatePaymentAmount() throws InsufficientPaymentInfoException, IOException, WrongAddressException {
        if (getPaymentItems().size() == 0) {
            throw new InsufficientPaymentInfoException("Lacks payment items to calculate payment amount");
        }
        if (getShippingAddress() != null && getShippingAddress().isEmpty()) {
            throw new InsufficientPaymentInfoException("Lacks shipping address to calculate payment amount");
        }
        subtotal = calculateSubtotal();
        if (getShippingAddress() == null) {
            this.total = calculateTotal();
        } else {
            calculateShippingAndTaxAmount();
        }
    }

    /**
     * Sums price times quantity per item: 2 at 9.99 plus 1 at 5.00 gives 19.98 + 5.00 = 24.98, and
     * BigDecimal keeps the cents exact.
     */
    private BigDecimal calculateSubtotal() {
        BigDecimal subTotal = BigDecimal.ZERO;
        for (PaymentItem paymentItem : getPaymentItems()) {
            subTotal = subTotal.add(paymentItem.getPrice().multiply(new BigDecimal(paymentItem.getQuantity())));
        }
        return subTotal;
    }

    /**
     * Needs subtotal set first, because it is sent as the amount; calculatePaymentAmount assigns
     * it just before calling here.
     */
    private void calculateShippingAndTaxAmount() throws IOException, WrongAddressException {
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        long appClientId = SnappiiApplication.getInstance().getAppModule().getAppId();
        GetTaxAndShippingCommand taxAndShippingCommand =
                new GetTaxAndShippingCommand.GetTaxAndShippingCommandBuilder(String.valueOf(appClientId))
                        .setAmount(getSubtotal())
                        .setCountryName(getShippingAddress().getCountry())
                        .setStateName(getShippingAddress().getState())
                        .build();
        SyncCallResult result = requestor.getTaxAndShippingAmount(taxAndShippingCommand);
        // Total falls back to the bare subtotal before throwing, so getTotal still holds a value
        // after a failed lookup.
        if (result.hasError()) {
            total = subtotal;
            Timber.e("on calculateShippingAndTaxAmount: " + result.errorMessage);
            throw new WrongAddressException(result.errorMessage);
        }
        JsonParser parser = new JsonParser();
        JsonObject rootObj = parser.parse(result.validResponse).getAsJsonObject();
        // If the response has no result object, the previous shipping and tax amounts stay in
        // place and go into the total.
        if (rootObj != null && rootObj.has("result")) {
            JsonObject obj = rootObj.getAsJsonObject("result");
            shippingAmount = obj.get("shippingAmount").getAsBigDecimal();
            taxAmount = obj.get("taxAmount").getAsBigDecimal();

        }
        this.total = calculateTotal();
    }

    /**
     * Adds whatever tax and shipping are stored: a subtotal of 24.98 with tax 2.00 and shipping
     * 4.50 gives 31.48.
     */
    private BigDecimal calculateTotal() {
        return getSubtotal().add(getTaxAmount()).add(getShippingAmount());
    }


    /**
     * Inner, non-static class, so each instance needs an enclosing PaymentDetails;
     * calculateShippingAndTaxAmount creates it from inside one.
     */
    public class WrongAddressException extends Exception {

        public WrongAddressException(String detailMessage) {
            super(detailMessage);
        }
    }

    public class InsufficientPaymentInfoException extends Exception {

        public InsufficientPaymentInfoException(String detailMessage) {
            super(detailMessage);
        }
    }
}
