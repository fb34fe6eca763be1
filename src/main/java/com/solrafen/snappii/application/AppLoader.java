/*
 * Drives loading of one app into a SnappiiAppModule built by a subclass, which also supplies the
 * config providers and the localization and fonts providers. Callers must call init, then
 * prepareLoading, then load. init creates the module. prepareLoading gives it a config cache, a
 * prefs provider and resource-backed localizations, then registers it with the application. load
 * parses the config, swaps in the real localization provider, loads fonts and initializes location
 * and AWS. loadConfig returns the first provider result that parses.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.AssetsLocalizationsProvider;
import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.application.configloader.ConfigLoader;
import com.solrafen.snappii.application.configloader.ConfigProvider;
import com.solrafen.snappii.application.configloader.SettingsConfigCache;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.amazon.AmazonConfigurationProvider;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Loads an app into its module: config (newest of the providers), localizations, fonts and prefs.
 */
public abstract class AppLoader {
    private final Context context;
    private final NewSnappiiRequestor requestor;
    private final AppLoadRequest request;
    private SnappiiAppModule appModule;

    public AppLoader(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        // Keeps the application context, so the loader holds no activity.
        this.context = context.getApplicationContext();
        this.requestor = requestor;
        this.request = request;
    }

    protected abstract SnappiiAppModule createAppModule(Context context, NewSnappiiRequestor requestor,
                                                        AppLoadRequest request);

    protected abstract List<ConfigProvider> createConfigProviders(SnappiiAppModule appModule);

    protected abstract LocalizationProvider createLocalizationProvider(SnappiiAppModule appModule, Config config);

    protected abstract FontsProvider createFontsProvider(SnappiiAppModule appModule, Config config);

    public void init() {
        appModule = createAppModule(context, requestor, request);
    }

    /**
     * Must run before load: loadConfig reads the config cache set here, and load reads the app
     * prefs provider set here.
     */
    public void prepareLoading() {
        // The app id doubles as the key of the per-app config storage preferences, so each app
        // keeps its own config cache.
        String storeId = String.valueOf(request.getAppId());
        appModule.setConfigCache(new SettingsConfigCache(PreferenceManager.getConfigStoragePreferences(storeId)));
        appModule.setAppPrefsProvider(new DefaultAppPrefsProvider(appModule));
        // the definition is parsed with the string resources (Utils.getLocalString reads the app's module)
        appModule.setLocalizationsProvider(new AssetsLocalizationsProvider(context));
        SnappiiApplication.getInstance().setAppModule(appModule);
    }

    public void load(boolean includeAnswerFiles) throws Exception {
        Config config = loadConfig();
        appModule.setConfig(config);
        LocalizationProvider localizationProvider = createLocalizationProvider(appModule, config);
        localizationProvider.load();
        // Replaces the asset-backed provider from prepareLoading only after load succeeds. If load
        // throws, the module keeps the earlier provider.
        appModule.setLocalizationsProvider(localizationProvider);

        FontsProvider fontsProvider = createFontsProvider(appModule, config);
        fontsProvider.load(config.getFonts());
        appModule.setFontsProvider(fontsProvider);

        // Location and AWS start only after config, localizations and fonts; an exception in any
        // earlier step stops load before them.
        LocationProvider.init(context, appModule.getAppPrefsProvider().getAppPrefs());
        AwsWrapper.init(new AmazonConfigurationProvider(context, config.getAmazonConfiguration(), requestor,
                String.valueOf(config.getAppDbId()), Utils.getDeviceId()));
    }

    private Config loadConfig() throws Exception {
        // Providers are tried in the order getSourcesSortedByVersion returns, and the loop stops
        // at the first that works. The order therefore decides which source wins.
        List<ConfigProvider> providers = new ConfigLoader(createConfigProviders(appModule)).getSourcesSortedByVersion();
        // With notCheckUpdate set, the sorted list is narrowed before any provider is asked.
        if (request.isNotCheckUpdate()) {
            providers = ConfigLoader.getLocalProviders(providers);
        }
        Exception error = null;
        for (ConfigProvider provider : providers) {
            try {
                String data = provider.getConfig();
                // An empty answer is skipped without recording an error, so a provider with
                // nothing stored just passes to the next.
                if (StringUtils.isEmpty(data)) {
                    continue;
                }
                Config config = Config.parse(getWindowRect(), data);
                // Only remote data is written into the module's config cache, together with its
                // version and force-update flag; local sources are not stored again.
                if (provider.isRemote()) {
                    ConfigCache cache = appModule.getConfigCache();
                    cache.store(data, provider.getVersion(), config.getForceUpdate());
                }
                Timber.i("Config loaded from %s, version %s", provider.getClass().getSimpleName(), provider.getVersion());
                return config;
            } catch (Exception e) {
                Timber.e(e, "Config from %s failed", provider.getClass().getSimpleName());
                error = e;
            }
        }
        // If some provider threw, the last exception is rethrown, even when an earlier one failed
        // too. Example: the first is empty, the second throws, the third is empty: the second's
        // exception is thrown. If every provider was empty, or the list was empty, an
        // IllegalStateException names the app id.
        throw error != null ? error : new IllegalStateException("No config available for app " + request.getAppId());
    }

    /**
     * Prefers the window rect the application recorded and falls back to the full display, e.g.
     * 1080x1920 pixels gives Rect(0, 0, 1080, 1920).
     */
    private Rect getWindowRect() {
        Rect rect = SnappiiApplication.getInstance().getWindowRect();
        if (rect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        return rect;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    protected Context getContext() {
        return context;
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    protected AppLoadRequest getRequest() {
        return request;
    }
}
