/*
 * Fetches app info from the server and falls back to a locally cached JSON copy, keyed by the app
 * key, when the fetch yields nothing. A successful fetch is written back to the cache, so the
 * fallback holds the last good response. Subclasses supply the command, the requestor, the key and
 * the JSON conversion in both directions.
 */
package com.solrafen.snappii.application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import java.io.IOException;

import timber.log.Timber;

public abstract class AbstractAppInfoLoader<T extends AppInfo> implements AppInfoLoader {
    private AppInfoCache appInfoCache = new AppInfoCache();

    public AbstractAppInfoLoader() {
    }

    /**
     * Returns null when both the server and the cache fail. A SnappiiApiException propagates
     * without any cache fallback.
     */
    @Override
    public T getAppInfo() throws SnappiiApiException {
        T result = loadFromServer();
        if(result == null) {
            result = loadFromCache();
        } else {
            cachedAppInfo(result);
        }
        return result;
    }

    protected T loadFromServer() throws SnappiiApiException {
        T info = null;

        try {
            // The response must be a JSON object with an "info" object inside; only that inner
            // object is handed to fromJson.
            final GetAppInfoCommand getAppInfoCommand = createAppInfoCommand();
            String infoJson = getRequestor().getAppInfo(getAppInfoCommand);
            final JsonObject jsonObject = new JsonParser().parse(infoJson).getAsJsonObject();
            final JsonObject configAppInfo = jsonObject.getAsJsonObject("info");
            info = fromJson(configAppInfo.toString());
        } catch (SnappiiApiException e) {
            Timber.e(e);
            throw e;
        } catch (IOException | NetworkException e) {
            Timber.e(e);
        }
        return info;
    }

    protected T loadFromCache() {
        String appKey = getAppKey();
        String value = appInfoCache.load(appKey);
        if (value == null) {
            return null;
        } else {
            return fromJson(value);
        }
    }

    @Override
    public abstract GetAppInfoCommand createAppInfoCommand();

    protected abstract NewSnappiiRequestor getRequestor();

    protected abstract String getAppKey();

    protected abstract T fromJson(final String s);

    protected abstract String toJson(T object);

    protected abstract UserLoginInfo getUserInfo();

    /**
     * When toJson returns null, nothing is stored and the previously cached copy stays in place.
     */
    protected void cachedAppInfo(T appInfo) {
        String json = toJson(appInfo);
        if (json == null) {
            return;
        }
        String appKey = getAppKey();
        appInfoCache.store(json, appKey);
    }
}
