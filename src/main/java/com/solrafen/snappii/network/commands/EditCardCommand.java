/*
 * Builds the compressed editCard command, which sends an updated billing address, expiry and
 * cardholder name for a card identified by its Stripe card id, app database id and user id. Unlike
 * the other commands here, it does not override getApiEndpoint. It therefore reports whatever the
 * inherited endpoint field holds, and its builder never sets that field.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class EditCardCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "editCard";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    /**
     * Every field except the two constructor ids is optional. A setter that is never called leaves
     * its field null, or false for useLiveMode, and build() still puts that key. The map therefore
     * always holds all fifteen of this builder's keys plus the shared ones.
     */
    public static class EditCardCommandBuilder extends CommandBuilder<EditCardCommand> {
        private String appDbId;
        private String userId;
        private String stripeCardId;
        private String addressCity;
        private String addressCountry;
        private String addressLine1;
        private String addressLine2;
        private String addressState;
        private String addressZip;
        /**
         * Expiry month and year are plain strings passed through unchanged; no range or format is
         * checked here.
         */
        private String expirationMonth;
        private String expirationYear;
        private String cardholderName;
        private boolean useLiveMode;

        public EditCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public EditCardCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public EditCardCommandBuilder setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        public EditCardCommandBuilder setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        public EditCardCommandBuilder setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        public EditCardCommandBuilder setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        public EditCardCommandBuilder setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        public EditCardCommandBuilder setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public EditCardCommandBuilder setExpirationMonth(String expirationMonth) {
            this.expirationMonth = expirationMonth;
            return this;
        }

        public EditCardCommandBuilder setExpirationYear(String expirationYear) {
            this.expirationYear = expirationYear;
            return this;
        }

        public EditCardCommandBuilder setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        public EditCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        protected EditCardCommand createNewCommand() {
            EditCardCommand cmd = new EditCardCommand();
            // Compression is switched on before the shared build() checks it, which adds
            // useCompression=true.
            cmd.setCompressed(true);
            return cmd;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public EditCardCommand build() {
            // super.build() runs first, so common parameters such as cmd and platform are already
            // in the map; none of the keys added below collide with them.
            EditCardCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device type and id come from Utils rather than the builder, so they reflect whatever
            // Utils returns at the moment build() is called.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("stripeCardId", stripeCardId);
            params.put("addressCity", addressCity);
            params.put("addressCountry", addressCountry);
            params.put("addressLine1", addressLine1);
            params.put("addressLine2", addressLine2);
            params.put("addressState", addressState);
            params.put("addressZip", addressZip);
            params.put("expirationMonth", expirationMonth);
            params.put("expirationYear", expirationYear);
            params.put("cardholderName", cardholderName);
            // Sent as a Boolean object, so the serialiser sees true or false rather than a string
            // such as the one used for encodeResponse.
            params.put("useLiveMode", useLiveMode);
            return cmd;
        }
    }
}
