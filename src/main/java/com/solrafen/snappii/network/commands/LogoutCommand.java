/*
 * Builds the compressed "logout" request and implements ILogoutCommand, so it can stand wherever
 * the OAuth logout command does. The nested Builder collects user id, app id, device id and
 * platform through chained setters. build passes each one through addNotNullParam into the map
 * that getParams returns.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class LogoutCommand extends BaseApiRequest implements ILogoutCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "logout";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder<T extends Builder> extends CommandBuilder<LogoutCommand> {

        private String userId;
        private String appId;
        private String deviceId;
        /**
         * A primitive int, so it starts at 0. When handed to addNotNullParam it is boxed to an
         * Integer that is never null, even if setPlatform was never called.
         */
        private int platform;

        /**
         * Setters return the raw Builder rather than T, so chaining after any setter yields the
         * base Builder type.
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppId(final String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        @Override
        protected LogoutCommand createNewCommand() {
            LogoutCommand command = new LogoutCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public LogoutCommand build() {
            LogoutCommand command = super.build();
            Map<String, Object> params = command.getParams();
            addNotNullParam("userId", userId, params);
            addNotNullParam("appId", appId, params);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("platform", platform, params);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
