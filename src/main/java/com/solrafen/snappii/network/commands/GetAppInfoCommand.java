/*
 * Builds the "getAppInfo" request, which, unlike several sibling commands, is not marked
 * compressed. The command's constructor is private, so instances come only through the abstract
 * BaseGetAppInfoBuilder. That builder takes the app id and user id up front and adds the code
 * version from NewSnappiiRequestor at build time.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.HashMap;
import java.util.Map;

public class GetAppInfoCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    private GetAppInfoCommand() {
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "getAppInfo";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static abstract class BaseGetAppInfoBuilder<T extends BaseGetAppInfoBuilder<T>> extends CommandBuilder<GetAppInfoCommand> {

        private long appId;
        private int userId;

        public BaseGetAppInfoBuilder(long appId, int userId) {
            this.appId = appId;
            this.userId = userId;
        }

        @Override
        protected GetAppInfoCommand createNewCommand() {
            return new GetAppInfoCommand();
        }

        @Override
        public GetAppInfoCommand build() {
            GetAppInfoCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // All three entries are put unconditionally. appId boxes to a Long under "appDbId",
            // userId boxes to an Integer, and codeVersion is read from
            // NewSnappiiRequestor.CODE_VERSION each time build runs.
            params.put("appDbId", appId);
            params.put("userId", userId);
            params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
