/*
 * Builds the compressed customLogin command. The builder keeps login and password in a small map
 * and serialises it as a JSON object string into the setClause parameter, alongside the operation,
 * consumer id, database id and device id.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomUserLoginCommand extends BaseApiRequest {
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
        return "customLogin";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends CommandBuilder<CustomUserLoginCommand> {
        /**
         * Only the constructor puts entries here, so setClause always holds exactly the login and
         * password keys.
         */
        private Map<String, String> fieldMap = new HashMap<>();
        private String operation;
        private String appDbId;
        private String deviceId;
        private String consumerId;

        public Builder(String login, String password) {
            fieldMap.put("login", login);
            fieldMap.put("password", password);
        }

        public Builder setAppDbId(String appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        @Override
        protected CustomUserLoginCommand createNewCommand() {
            CustomUserLoginCommand cmd = new CustomUserLoginCommand();
            // Marking the command compressed here makes the shared build() add
            // useCompression=true.
            cmd.setCompressed(true);
            return cmd;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public CustomUserLoginCommand build() {
            // The JSONObject is built from the field map, so its string form is an object with a
            // login key and a password key.
            final JSONObject nvPairs = new JSONObject(fieldMap);
            CustomUserLoginCommand result = super.build();
            Map<String, Object> params = result.getParams();
            // Unlike the list-operation builder, nothing is checked here: unset fields are stored
            // as null values in the HashMap.
            params.put("operation", operation);
            params.put("consumerId", consumerId);
            params.put("appDbId", appDbId);
            params.put("deviceId",deviceId);
            params.put("setClause", nvPairs.toString());
            return result;
        }
    }
}
