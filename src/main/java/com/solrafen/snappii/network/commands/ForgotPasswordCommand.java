/*
 * Builds the "forgotPassword" API request. The nested Builder collects an email and an app id, and
 * build takes the command from the base builder and writes both values into the map that the
 * command's own getParams returns. No response class is declared, since getResponseType returns
 * null.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "forgotPassword";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends CommandBuilder<ForgotPasswordCommand> {

        private String email;
        private String appId;

        public Builder setEmail(final String email) {
            this.email = email;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        @Override
        protected ForgotPasswordCommand createNewCommand() {
            return new ForgotPasswordCommand();
        }

        @Override
        public ForgotPasswordCommand build() {
            ForgotPasswordCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // Both values go through addNotNullParam instead of a direct put, unlike sibling
            // builders that always put their keys. The keys sent are "appId" and "email".
            addNotNullParam("appId", appId, params);
            addNotNullParam("email", email, params);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }

}
