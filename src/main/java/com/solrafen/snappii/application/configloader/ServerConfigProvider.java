/*
 * Base for providers that load the app config from the server. Subclasses supply the version
 * request and the config command. getVersion asks the server only when the time-cached version is
 * empty, and logs I/O failures as an empty result. getConfig downloads once and keeps the text for
 * the life of the provider. The subclass hooks run through the requestor and app id passed in
 * here.
 */
package com.solrafen.snappii.application.configloader;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.utils.TimeCachedValue;

import java.io.IOException;

import timber.log.Timber;

public abstract class ServerConfigProvider extends ConfigProvider {

    private final NewSnappiiRequestor requestor;
    private final long appDbId;
    private final String iTunesVersion;
    private final boolean isPreview;

    //cached config
    private String configString;
    //cache our app version
    private TimeCachedValue<ConfigVersion> version = new TimeCachedValue<>(10L);

    /**
     * @param requestor will be used to perform server calls
     * @param appDbId   id of app which config will be loaded from server
     */
    public ServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String iTunesVersion, boolean isPreview) {
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.iTunesVersion = iTunesVersion;
        this.isPreview = isPreview;
    }

    @Override
    public synchronized ConfigVersion getVersion() {
        if (version.get() == null) {
            //will make request to server and return its version
            try {
                ConfigVersion obj = requestAppVersionFromServer();
                // A null reply does not update the cache, so the next call asks the server again.
                if (obj != null) {
                    version.update(obj);
                }
            } catch (IOException e) {
                Timber.e(e);
                version.update(null);
            }
        }
        return version.get();
    }

    @Override
    public String getConfig() throws Exception {
        // Once a non-null config has arrived, it is never refreshed by this provider.
        if (configString == null) {
            configString = loadConfigFromServer();
        }
        return configString;
    }

    protected String loadConfigFromServer() throws Exception {
        GetAppConfigCommand command = createServerCommand();
        SyncCallResult call = requestor.getAppConfigExt(command);
        NetworkException exception = call.exception;

        // An error with no attached exception is not thrown; validResponse is returned instead,
        // possibly null, and a null result is retried on the next getConfig.
        if (call.hasError() && exception != null) {
            throw exception;
        }

        return call.validResponse;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    protected String getiTunesVersion() {
        return iTunesVersion;
    }

    protected long getAppDbId() {
        return appDbId;
    }

    protected abstract ConfigVersion requestAppVersionFromServer() throws IOException;

    protected abstract GetAppConfigCommand createServerCommand();

    @Override
    public boolean isRemote() {
        return true;
    }
}
