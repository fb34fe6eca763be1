/*
 * Builds the compressed "logoutOAuth" request, the second ILogoutCommand alongside LogoutCommand.
 * The Builder collects a user id, device id, consumer id and datasource id. build always hands the
 * user and device ids to addNotNullParam, but adds the consumer and datasource ids only when the
 * guard in build lets them through.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogoutOAuthCommand extends BaseApiRequest implements ILogoutCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "logoutOAuth";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder<T extends Builder> extends CommandBuilder<LogoutOAuthCommand> {

        private Integer userId;
        private String deviceId;
        private String consumerId;
        /**
         * Boxed Integer that stays null until setDatasourceId is called. The setter takes an int,
         * so once set the field cannot be cleared back to null.
         */
        private Integer datasourceId;

        public Builder setUserId(Integer userId) {
            this.userId = userId;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        protected LogoutOAuthCommand createNewCommand() {
            LogoutOAuthCommand command = new LogoutOAuthCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public LogoutOAuthCommand build() {
            LogoutOAuthCommand command = super.build();
            Map<String, Object> params = command.getParams();

            addNotNullParam("userId", userId, params);
            // isNotBlank skips null, empty and whitespace-only values, so a consumer id of " " is
            // not sent at all.
            if (StringUtils.isNotBlank(consumerId)) {
                addNotNullParam("consumerId", consumerId, params);
            }
            if (datasourceId != null) {
                addNotNullParam("datasourceId", datasourceId, params);
            }

            addNotNullParam("deviceId", deviceId, params);
            return command;
        }

        /**
         * Declared after build but still part of the chain; the int argument is autoboxed into the
         * Integer field.
         */
        public Builder setDatasourceId(int datasourceId) {
            this.datasourceId = datasourceId;
            return this;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
