/*
 * Builds the request for the "verifyOAuth" API command, whose reply is parsed as a
 * VerifyOAuthResponse. The Builder collects a data source id, a user id and a device id through
 * chained setters. build takes the command from the base builder and sets the endpoint, then
 * copies those three values into the command's parameter map.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.VerifyOAuthResponse;

import java.util.HashMap;
import java.util.Map;

public class VerifyOAuthCommand extends BaseApiRequest<VerifyOAuthResponse> {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class<VerifyOAuthResponse> getResponseType() {
        return VerifyOAuthResponse.class;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "verifyOAuth";
    }

    public static class Builder extends CommandBuilder<VerifyOAuthCommand> {

        private Integer dataSourceId;
        private String deviceId;
        /**
         * Sent as -1 when setUserId is never called, because build always puts userId.
         */
        private int userId = -1;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setDataSourceId(Integer dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Returns null because this command carries no app state.
         */
        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        protected VerifyOAuthCommand createNewCommand() {
            return new VerifyOAuthCommand();
        }

        @Override
        public VerifyOAuthCommand build() {
            VerifyOAuthCommand command = super.build();
            command.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = command.getParams();

            // dataSourceId and deviceId may be null and go through addNotNullParam. userId is a
            // primitive and is put directly.
            addNotNullParam("dataSourceId", dataSourceId, params);
            params.put("userId", userId);
            addNotNullParam("deviceId", deviceId, params);

            return command;
        }
    }

}
