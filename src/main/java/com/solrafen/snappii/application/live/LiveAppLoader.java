/*
 * Fills in AppLoader for the live app. It builds a LiveAppModule and lists the config sources:
 * bundled assets, the module's cached config, and the live server for the requested app and
 * branch. Strings come from a server cache tied to the definition's language and stringsVersion;
 * keys missing there fall back to the bundled resources. Fonts share one memory cache and one disk
 * cache, and a network source is added only when the config names a fonts URL. After the base
 * load, crash-report data is built from the module.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.AndroidFontsDiskCache;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.CachedServerLocalizationProvider;
import com.solrafen.snappii.application.FontsDiskCache;
import com.solrafen.snappii.application.FontsMemoryCache;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.LruFontMemCache;
import com.solrafen.snappii.application.NetworkFontProvider;
import com.solrafen.snappii.application.SettingsLocalizationsCache;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.AssetsConfigProvider;
import com.solrafen.snappii.application.configloader.AssetsLocalizationsProvider;
import com.solrafen.snappii.application.configloader.CachedConfigProvider;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads the bundled live app into a {@link LiveAppModule}.
 */
public class LiveAppLoader extends AppLoader {
    public LiveAppLoader(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        super(context, requestor, request);
    }

    @Override
    protected SnappiiAppModule createAppModule(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        return new LiveAppModule<AppInfo>(context, requestor, request);
    }

    @Override
    protected List<ConfigProvider> createConfigProviders(SnappiiAppModule appModule) {
        List<ConfigProvider> providers = new ArrayList<>();
        providers.add(new AssetsConfigProvider(getContext()));
        // Reads the module's config cache, which prepareLoading sets, so prepareLoading must have
        // run before providers are created.
        providers.add(new CachedConfigProvider(appModule.getConfigCache()));
        // The cast holds because createAppModule here always returns a LiveAppModule.
        providers.add(new LiveServerConfigProvider(getRequestor(), getRequest().getAppId(),
                ((LiveAppModule) appModule).getVersionName(), true, getRequest().getBranch()));
        return providers;
    }

    @Override
    protected LocalizationProvider createLocalizationProvider(SnappiiAppModule appModule, Config config) {
        // the server's strings of the definition's language, kept until its stringsVersion changes;
        // the string resources answer the keys the server lacks
        final LocalizationProvider resources = new AssetsLocalizationsProvider(getContext());
        SettingsLocalizationsCache cache = new SettingsLocalizationsCache(
                PreferenceManager.getConfigStoragePreferences(String.valueOf(getRequest().getAppId())),
                config.getLanguage() + "/" + config.getStringsVersion());
        // The third argument is true when the stored strings were saved for another version or
        // never saved, since isCurrent then compares against null.
        return new CachedServerLocalizationProvider(appModule, cache, !cache.isCurrent()) {
            @Override
            public String get(String key) {
                String value = super.get(key);
                // A null from the server-backed lookup means the key is missing there, so the
                // bundled resources answer instead.
                return value != null ? value : resources.get(key);
            }
        };
    }

    @Override
    protected FontsProvider createFontsProvider(SnappiiAppModule appModule, Config config) {
        // Both caches are handed to the network provider and to LiveFontProvider, so they read and
        // write the same stores.
        FontsMemoryCache memoryCache = new LruFontMemCache();
        FontsDiskCache diskCache = new AndroidFontsDiskCache(getContext().getCacheDir());
        // A null or empty fonts URL leaves networkProvider null, so LiveFontProvider gets no
        // network source.
        FontsProvider networkProvider = StringUtils.isEmpty(config.getFontsUrl())
                ? null
                : new NetworkFontProvider(memoryCache, diskCache, config.getFontsUrl());
        return new LiveFontProvider(getContext(), memoryCache, diskCache, networkProvider);
    }

    @Override
    public void load(boolean includeAnswerFiles) throws Exception {
        super.load(includeAnswerFiles);
        // Runs only after the base load returns without error, so the module already holds its
        // config, localizations and fonts.
        new LiveCrashReportDataMaker((LiveAppModule) getAppModule()).make();
    }
}
