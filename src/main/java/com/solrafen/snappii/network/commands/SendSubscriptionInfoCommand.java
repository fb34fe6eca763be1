/*
 * Builds the compressed "sendSubscriptionInfo" request, the only command here whose
 * getResponseType names a class, SubscriptionInfoResponse. The builder's constructor takes an API
 * endpoint that build copies onto the command with setApiEndpoint, so the caller chooses where the
 * request goes. Identifiers and the store purchase id go through addNotNullParam, and deviceType
 * is put directly. productType is tested with checkArgument against its -1 default before it is
 * put.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.SubscriptionInfoResponse;

import java.util.HashMap;
import java.util.Map;

public class SendSubscriptionInfoCommand extends BaseApiRequest<SubscriptionInfoResponse> {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class<SubscriptionInfoResponse> getResponseType() {
        return SubscriptionInfoResponse.class;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "sendSubscriptionInfo";
    }

    public static class SendSubscriptionInfoCommandBuilder extends CommandBuilder<SendSubscriptionInfoCommand> {

        private String appDbId;
        private String userId;
        /**
         * deviceType has no sentinel, so an unset value goes out as 0 because build puts it
         * directly.
         */
        private int deviceType;
        private String deviceId;
        private String storePurchaseId;
        private String snappiiProductId;
        /**
         * -1 means setProductType was never called. build's checkArgument tests for exactly this
         * value, so 0 and every other int count as set.
         */
        private int productType = -1;

        private String apiEndpoint;

        public SendSubscriptionInfoCommandBuilder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public SendSubscriptionInfoCommandBuilder setAppDbId(String appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setStorePurchaseId(String storePurchaseId) {
            this.storePurchaseId = storePurchaseId;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setSnappiiProductId(String snappiiProductId) {
            this.snappiiProductId = snappiiProductId;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setProductType(int productType) {
            this.productType = productType;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public SendSubscriptionInfoCommandBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        protected SendSubscriptionInfoCommand createNewCommand() {
            SendSubscriptionInfoCommand command = new SendSubscriptionInfoCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public SendSubscriptionInfoCommand build() {
            SendSubscriptionInfoCommand command = super.build();
            // The endpoint from the constructor is applied before params are filled, and it is set
            // even when null.
            command.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = command.getParams();
            addNotNullParam("appDbId", appDbId, params);
            addNotNullParam("userId", userId, params);
            params.put("deviceType", deviceType);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("storePurchaseId", storePurchaseId, params);
            addNotNullParam("snappiiProductId", snappiiProductId, params);
            // The check runs after the other params are added, just before productType itself is
            // put; its message names the field left unset.
            checkArgument(productType != -1, "productType");
            params.put("productType", productType);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }

}
