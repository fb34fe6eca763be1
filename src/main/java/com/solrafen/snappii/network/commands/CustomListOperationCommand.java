/*
 * Builds the listCustomOperation command, whose parameters carry an operation name, database and
 * data source ids, a device id, set and input clauses and user info. The constructor is private,
 * so instances come only from the nested Builder. Its build() validates the builder's own fields
 * after the shared parameters are already in place.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class CustomListOperationCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();

    private CustomListOperationCommand(){
    }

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
        return "listCustomOperation";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends CommandBuilder<CustomListOperationCommand> {

        /**
         * Stays -1 unless setUserId is called, and is sent without any check.
         */
        private int userId = -1;
        private String operationName;
        private Integer appDbId;
        /**
         * An int defaulting to 0, which build() rejects, so setDataSourceId must be called with a
         * non-zero value.
         */
        private int dataSourceId;
        private String deviceId;
        private String userInfo;
        private String setClause;
        private String inputClause;

        public Builder(String operationName) {
            this.operationName = operationName;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppDbId(Integer appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDataSourceId(int dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setUserInfo(String userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public Builder setSetClause(String setClause) {
            this.setClause = setClause;
            return this;
        }

        public Builder setInputClause(String inputClause) {
            this.inputClause = inputClause;
            return this;
        }

        @Override
        protected CustomListOperationCommand createNewCommand() {
            return new CustomListOperationCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public CustomListOperationCommand build() {
            CustomListOperationCommand result = super.build();
            Map<String, Object> params = result.getParams();
            // The checks run in this order, so the first failing one is reported: for example, new
            // Builder("op").setAppDbId(5) fails on datasourceId with IllegalStateException before
            // deviceId is looked at.
            addNotNullParam("operation", operationName, params);
            addNotNullParam("appDbId", appDbId, params);
            params.put("userId", userId);
            checkArgument(dataSourceId != 0, "datasourceId");
            // The key is spelled datasourceId, and user info goes out under info rather than under
            // the field's name.
            params.put("datasourceId", dataSourceId);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("setClause", setClause, params);
            addNotNullParam("inputClause", inputClause, params);
            addNotNullParam("info", userInfo, params);
            return result;
        }
    }
}
