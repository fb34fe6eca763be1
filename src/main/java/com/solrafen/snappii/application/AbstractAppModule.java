/*
 * Base holder for the services of one app. The context, requestor and load request are fixed at
 * construction. Localization, fonts, preferences, config cache, config and app info are injected
 * through setters and stay null until set. The credentials provider is the one lazily built
 * member: the subclass factory creates it on the first request.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public abstract class AbstractAppModule<T extends AppInfo> implements SnappiiAppModule<T> {
    private Context applicationContext;
    private NewSnappiiRequestor requestor;
    private LocalizationProvider localizationProvider;
    private FontsProvider fontsProvider;
    private UserCredentialsProvider credentialsProvider;
    private AppPrefsProvider appPrefsProvider;
    private ConfigCache configCache;
    private Config config;
    private T appInfo;

    /**
     * Dedicated lock used only for the lazy creation of the credentials provider.
     */
    private final Object credentialsLocker = new Object();

    private AppLoadRequest loadRequest;

    public AbstractAppModule(Context applicationContext, NewSnappiiRequestor requestor,
                             AppLoadRequest appLoadRequest) {
        this.requestor = requestor;
        this.applicationContext = applicationContext;
        loadRequest = appLoadRequest;
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    @Override
    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    @Override
    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    /**
     * The inner check runs under the lock, so createCredentialsProvider runs at most once per
     * module and later calls return that same instance.
     */
    @Override
    public UserCredentialsProvider getUserCredentialsProvider() {
        if (credentialsProvider == null) {
            synchronized (credentialsLocker) {
                if (credentialsProvider == null) {
                    credentialsProvider = createCredentialsProvider();
                }
            }
        }
        return credentialsProvider;
    }

    @Override
    public AppPrefsProvider getAppPrefsProvider() {
        return appPrefsProvider;
    }

    @Override
    public ConfigCache getConfigCache() {
        return configCache;
    }

    protected abstract UserCredentialsProvider createCredentialsProvider();

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void setFontsProvider(FontsProvider fontsProvider) {
        this.fontsProvider = fontsProvider;
    }

    @Override
    public void setLocalizationsProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    @Override
    public void setAppPrefsProvider(AppPrefsProvider appPrefsProvider) {
        this.appPrefsProvider = appPrefsProvider;
    }

    @Override
    public void setConfigCache(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public AppLoadRequest getAppLoadRequest() {
        return loadRequest;
    }

    public void setAppInfo(T appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public T getAppInfo() {
        return appInfo;
    }
}
