/*
 * Builds the compressed "saveCard" request that stores a payment card for a user. The builder
 * takes the app database id and user id up front, and a Stripe token and live-mode flag through
 * setters. build puts all of these, plus device type and id from Utils, into the command's params
 * map.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class SaveCardCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "saveCard";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class SaveCardCommandBuilder extends CommandBuilder<SaveCardCommand> {
        private String appDbId;
        private String userId;
        private String stripeToken;
        private boolean useLiveMode;

        public SaveCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public SaveCardCommandBuilder setStripeToken(String stripeToken) {
            this.stripeToken = stripeToken;
            return this;
        }

        public SaveCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        protected SaveCardCommand createNewCommand() {
            SaveCardCommand command = new SaveCardCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public SaveCardCommand build() {
            SaveCardCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // Unlike MakePaymentCommand, which omits an empty or null token, this builder always
            // puts the token, so an unset token is sent as a null entry.
            params.put("stripeToken", stripeToken);
            // A primitive boolean, false unless setUseLiveMode(true) was called.
            params.put("useLiveMode", useLiveMode);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
