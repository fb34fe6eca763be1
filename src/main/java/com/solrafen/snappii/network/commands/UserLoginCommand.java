/*
 * Login request command, built only through its Builder. The Builder holds the app id, device id
 * and credentials and writes them into the command's parameter map on build. The command is named
 * "login", is marked compressed, and declares no response type.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class UserLoginCommand extends BaseApiRequest {
    /**
     * getParams returns this live map, so the builder's puts land directly in the command.
     */
    private Map<String, Object> params = new HashMap<>();

    private UserLoginCommand() {
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "login";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends CommandBuilder<UserLoginCommand> {
        private final String appId;
        private String deviceId;
        private String email;
        private String password;

        public Builder(String appId) {
            this.appId = appId;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        protected UserLoginCommand createNewCommand() {
            UserLoginCommand command = new UserLoginCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public UserLoginCommand build() {
            UserLoginCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // appId and deviceId go through addNotNullParam, while email and password are put
            // unconditionally, so those two keys are present even when null.
            addNotNullParam("appId", appId, params);
            addNotNullParam("deviceId", deviceId, params);
            params.put("email", email);
            params.put("password", password);
            return command;
        }
    }
}
