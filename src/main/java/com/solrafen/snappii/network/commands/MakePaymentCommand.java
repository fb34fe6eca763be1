/*
 * Builds the compressed "makePayment" request that charges a user of an app. The builder fixes the
 * app database id and user id in its constructor. It collects the item, amounts, description,
 * currency, Stripe token or saved card id, live mode and shipping details through chained setters.
 * build puts the core fields unconditionally, adds device type and id from Utils, formats the
 * total to two decimals, and appends each optional string only when it is non-null and non-empty.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MakePaymentCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "makePayment";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class MakePaymentCommandBuilder extends CommandBuilder<MakePaymentCommand> {
        private String appDbId;
        private String userId;
        private String itemId;
        private String stripeToken;
        private String stripeCardId;
        /**
         * Required: build calls setScale on it with no null check, so build throws a
         * NullPointerException if setTotalAmount was never called.
         */
        private BigDecimal totalAmount;
        private String description;
        private String currency;
        private boolean useLiveMode;
        /**
         * subtotal, taxAmount and shippingAmount are kept as caller-supplied strings and sent
         * unchanged, unlike totalAmount, which build rounds itself.
         */
        private String subtotal;
        private String taxAmount;
        private String shippingAmount;
        private String shippingAddress;

        public MakePaymentCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public MakePaymentCommandBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public MakePaymentCommandBuilder setItemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public MakePaymentCommandBuilder setTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }

        public MakePaymentCommandBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public MakePaymentCommandBuilder setSubtotal(String subtotal) {
            this.subtotal = subtotal;
            return this;
        }

        /**
         * The value set here is sent under the key "taxAmount"; setShipping likewise feeds
         * "shippingAmount".
         */
        public MakePaymentCommandBuilder setTax(String taxAmount) {
            this.taxAmount = taxAmount;
            return this;
        }

        public MakePaymentCommandBuilder setShipping(String shippingAmount) {
            this.shippingAmount = shippingAmount;
            return this;
        }

        public MakePaymentCommandBuilder setShippingAddress(String shippingAddress) {
            this.shippingAddress = shippingAddress;
            return this;
        }


        public MakePaymentCommandBuilder setStripeToken(String stripeToken) {
            this.stripeToken = stripeToken;
            return this;
        }

        public MakePaymentCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public MakePaymentCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        protected MakePaymentCommand createNewCommand() {
            MakePaymentCommand command = new MakePaymentCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public MakePaymentCommand build() {
            MakePaymentCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("itemId", itemId);
            // Rounds half-up to two decimal places and sends the result as a plain string. For
            // example, 19.995 becomes "20.00" and 7 becomes "7.00". -2.345 becomes "-2.35" because
            // half-up rounds ties away from zero.
            params.put("totalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            params.put("description", description);
            params.put("currency", currency);
            params.put("useLiveMode", useLiveMode);

            // A new stripeToken, a saved stripeCardId, or both may be sent, and build requires
            // neither. An empty string is treated the same as null and omitted.
            if (stripeToken != null && !stripeToken.isEmpty()) {
                params.put("stripeToken", stripeToken);
            }

            if (stripeCardId != null && !stripeCardId.isEmpty()) {
                params.put("stripeCardId", stripeCardId);
            }

            if (subtotal != null && !subtotal.isEmpty()) {
                // The setter is setSubtotal, but the key sent is "subtotalAmount".
                params.put("subtotalAmount", subtotal);
            }

            if (taxAmount != null && !taxAmount.isEmpty()) {
                params.put("taxAmount", taxAmount);
            }

            if (shippingAmount != null && !shippingAmount.isEmpty()) {
                params.put("shippingAmount", shippingAmount);
            }

            if (shippingAddress != null && !shippingAddress.isEmpty()) {
                params.put("shippingAddress", shippingAddress);
            }

            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
