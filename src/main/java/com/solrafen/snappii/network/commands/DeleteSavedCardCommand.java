/*
 * Builds the compressed deleteSavedCard command, which names a stored card by its Stripe card id
 * for a given app database and user. Device type and device id are not taken from the builder;
 * they are read from Utils when build() runs.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DeleteSavedCardCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getApiEndpoint() {
        return null;
    }

    @Override
    public String getCommand() {
        return "deleteSavedCard";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class DeleteSavedCardCommandBuilder extends CommandBuilder<DeleteSavedCardCommand> {
        private String appDbId;
        private String userId;
        private String stripeCardId;
        /**
         * Defaults to false when setUseLiveMode is never called, and is sent as a Boolean rather
         * than a string.
         */
        private boolean useLiveMode;

        /**
         * Both ids are taken as given. Neither they nor the card id are null-checked, so an unset
         * value becomes a null entry in the parameter map.
         */
        public DeleteSavedCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public DeleteSavedCardCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public DeleteSavedCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        protected DeleteSavedCardCommand createNewCommand() {
            DeleteSavedCardCommand cmd = new DeleteSavedCardCommand();
            // Compression is set before the shared build() reads it, so useCompression=true is
            // included.
            cmd.setCompressed(true);
            return cmd;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public DeleteSavedCardCommand build() {
            DeleteSavedCardCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("stripeCardId", stripeCardId);
            params.put("useLiveMode", useLiveMode);
            return cmd;
        }
    }
}
