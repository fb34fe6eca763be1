/*
 * Fetches the app config from the server for a given app branch, always as a preview provider. It
 * builds a config command carrying the user, device type and device id. Branch 2 produces a
 * production request, and every other branch produces a development request. The version check
 * also passes the branch to the requestor.
 */
package com.solrafen.snappii.application.configloader;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.Map;

public class BranchedServerConfigProvider extends ServerConfigProvider {
    private UserLoginInfo userLoginInfo;
    private int appBranch;

    public BranchedServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String iTunesVersion,
                                        UserLoginInfo userLoginInfo, int appBranch) {

        // The true argument sets isPreview on the base provider.
        super(requestor, appDbId, iTunesVersion, true);
        this.userLoginInfo = userLoginInfo;
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        BranchedConfigCommandBuilder commandBuilder = new BranchedConfigCommandBuilder(getAppDbId())
                .setUserId(userLoginInfo.getID())
                .setDeviceType(Utils.getDeviceType())
                .setDeviceId(Utils.getDeviceId());

        // branch 2 is the production branch
        if (appBranch == 2) {
            commandBuilder.production();
        } else {
            commandBuilder.development();
        }

        return commandBuilder.build();
    }

    @Override
    protected ConfigVersion requestAppVersionFromServer() throws IOException {
        return getRequestor().getAppVersion(getAppDbId(), appBranch);
    }

    /**
     * Adds codeVersion, userId and a production or forSnappii flag to the base command's
     * parameters.
     */
    private static class BranchedConfigCommandBuilder extends GetAppConfigCommand.Builder<BranchedConfigCommandBuilder> {
        private boolean isProductionVersion = false;
        /**
         * -1 marks "not set"; development builds accept it, while production builds reject it.
         */
        private long userId = -1;

        public BranchedConfigCommandBuilder(long appDbId) {
            super(appDbId);
        }

        public BranchedConfigCommandBuilder production() {
            isProductionVersion = true;
            return this;
        }

        public BranchedConfigCommandBuilder development() {
            isProductionVersion = false;
            return this;
        }

        public BranchedConfigCommandBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public GetAppConfigCommand build() {
            // The check runs before super.build, so a production request can never be sent without
            // a user id.
            if (isProductionVersion && userId == -1) {
                throw new IllegalStateException("User Id must be specified and > -1");
            }
            GetAppConfigCommand command = super.build();
            Map<String,Object> params = command.getParams();
            params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
            // Exactly one of the two flags is set: production=true or forSnappii=true.
            if (isProductionVersion) {
                params.put("production", true);
            } else {
                params.put("forSnappii", true);
            }

            // Added in both modes, so development requests may carry -1.
            params.put("userId", userId);

            return command;
        }

        @Override
        public BranchedConfigCommandBuilder getThis() {
            return this;
        }

        @Override
        protected String getAppState() {
            // Returning null leaves the app state out of this command; that handling is in the
            // base builder.
            return null;
        }


    }
}
