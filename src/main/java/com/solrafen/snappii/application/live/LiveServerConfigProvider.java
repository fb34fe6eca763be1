/*
 * Fetches the app config for a given app branch. The server command is built with the device id,
 * the device type, the branch as appState and the iTunes version, and version checks also pass the
 * branch. A nested builder extends the shared config command builder and adds the two optional
 * params after the base build.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.application.configloader.ServerConfigProvider;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LiveServerConfigProvider extends ServerConfigProvider {
    /**
     * Branch number that is sent both as appState in config requests and to the version lookup.
     */
    private int appBranch = 0;

    public LiveServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String appName, boolean configFromAssetsAllowed, int appBranch) {
        super(requestor, appDbId, appName, configFromAssetsAllowed);
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        return new LiveBuilder(getAppDbId())
                .setDeviceId(Utils.getDeviceId())
                .setDeviceType(Utils.getDeviceType())
                .setAppState(appBranch)
                .setITunesVersion(getiTunesVersion())
                .build();
    }

    @Override
    public ConfigVersion getVersion() {
        return super.getVersion();
    }

    @Override
    protected ConfigVersion requestAppVersionFromServer() throws IOException {
        return getRequestor().getAppVersion(getAppDbId(), appBranch);
    }

    public static class LiveBuilder extends GetAppConfigCommand.Builder<LiveBuilder> {

        private String iTunesVersion;
        private Integer appState;

        public LiveBuilder(long appId) {
            super(appId);
        }

        public LiveBuilder setITunesVersion(String iTunesVersion) {
            this.iTunesVersion = iTunesVersion;
            // getThis returns this builder typed as LiveBuilder, so chained calls keep access to
            // these setters.
            return getThis();
        }

        public LiveBuilder setAppState(Integer appState) {
            this.appState = appState;
            return getThis();
        }

        @Override
        public GetAppConfigCommand build() {
            // The extra params are put into the map of the already built command, so they sit
            // alongside the params the base builder set.
            GetAppConfigCommand getAppConfigCommand = super.build();
            Map<String, Object> params = getAppConfigCommand.getParams();
            // A null or empty version and a null state are left out of the request entirely
            // instead of being sent blank.
            if (StringUtils.isNotEmpty(iTunesVersion)) {
                params.put("iTunesVersion", iTunesVersion);
            }
            if (appState != null) {
                params.put("appState", appState);
            }
            return getAppConfigCommand;
        }

        @Override
        public LiveBuilder getThis() {
            return this;
        }
    }
}
