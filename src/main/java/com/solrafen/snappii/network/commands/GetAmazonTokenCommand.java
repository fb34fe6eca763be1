/*
 * Builds the compressed "getAmazonToken" request from an app database id and a device id, both
 * fixed in the Builder constructor. createNewCommand marks the new command compressed, and build
 * fills the command's own params map, which getParams returns, with the two values.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAmazonTokenCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "getAmazonToken";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends CommandBuilder<GetAmazonTokenCommand> {

        private String deviceId;
        private String appDbId;

        public Builder(String appDbId, String deviceId) {
            this.appDbId = appDbId;
            this.deviceId = deviceId;
        }

        @Override
        protected GetAmazonTokenCommand createNewCommand() {
            GetAmazonTokenCommand command = new GetAmazonTokenCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public GetAmazonTokenCommand build() {
            GetAmazonTokenCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // Both values are put directly, so a null passed to the constructor is stored as a
            // null entry under its key rather than being left out.
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
