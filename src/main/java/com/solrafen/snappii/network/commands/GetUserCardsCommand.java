/*
 * Builds the compressed "getUserCards" request for one user of one app. The builder fixes the app
 * database id and user id in its constructor and lets the caller choose live mode. At build time
 * it adds the device type and device id from Utils, putting all five entries into the command's
 * params map.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class GetUserCardsCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "getUserCards";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class GetUserCardsCommandBuilder extends CommandBuilder<GetUserCardsCommand> {
        private String appDbId;
        private String userId;
        /**
         * Defaults to false when setUseLiveMode is never called. build always sends it, so the key
         * "useLiveMode" is present in every request.
         */
        private boolean useLiveMode;

        public GetUserCardsCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public GetUserCardsCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        protected GetUserCardsCommand createNewCommand() {
            GetUserCardsCommand command = new GetUserCardsCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public GetUserCardsCommand build() {
            GetUserCardsCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // Constructor arguments are put directly, so a null app or user id becomes a null map
            // entry instead of being dropped.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("useLiveMode", useLiveMode);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
