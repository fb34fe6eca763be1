/*
 * Builds the compressed "getAppConfigExt" request. The command's constructor is private, so only
 * the nested Builder creates it. That Builder is abstract and uses the self-type T with getThis so
 * that subclass setters chain to the subclass type. build writes the app id, the optional device
 * id and the device type into the command's params map.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAppConfigCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    private GetAppConfigCommand() {
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "getAppConfigExt";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static abstract class Builder<T extends Builder<T>> extends CommandBuilder<GetAppConfigCommand> {

        private long appId;
        private int deviceType;
        private String deviceId;

        public Builder(long appId) {
            this.appId = appId;
        }

        public T setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return getThis();
        }

        public T setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        @Override
        protected GetAppConfigCommand createNewCommand() {
            GetAppConfigCommand command = new GetAppConfigCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public GetAppConfigCommand build() {
            GetAppConfigCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // The long appId is boxed to a Long under the key "appDbId". deviceType is an int, so
            // it is sent as 0 when setDeviceType was never called.
            params.put("appDbId", appId);
            addNotNullParam("deviceId", deviceId, params);
            params.put("deviceType", deviceType);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        /**
         * Each concrete subclass supplies this, which is what lets setDeviceType and setDeviceId
         * hand back T instead of the base Builder.
         */
        public abstract T getThis();
    }
}
