/*
 * Bootstraps process-wide services when the app starts, then serves them through static accessors.
 * onCreate stores the singleton and the application context, and sets up logging, crash reporting
 * and leak watching. It also creates the FormManager and the storage providers and initialises ads
 * and caching, all before any activity runs. Configuration, user credentials, the processor URL
 * and the font cache are reached through a SnappiiAppModule injected later with setAppModule, so
 * each accessor tolerates a null module. The memory callbacks trim image, data, formula and font
 * caches, and record whether the latest trim signalled that the app went to the background.
 */
package com.solrafen.snappii;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.j256.ormlite.logger.Log;
import com.snappii_corp.task_manager.R;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.ShoppingCartOld;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.facebook.FacebookApi;
import com.solrafen.snappii.facebook.FacebookApiFactory;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.logger.Analytics;
import com.solrafen.snappii.logger.AnswersKitEventLogger;
import com.solrafen.snappii.logger.CrashlyticsReportingTree;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class SnappiiApplication extends MultiDexApplication {

    /**
     * Passed to SAds.init in onCreate, which registers each entry as a test device on both the
     * interstitial and the banner helper.
     */
    private static final String[] ADS_TEST_DEVICES = {
            "47516513320978CADB43E397C2F9478B",
            "78EE44CA42D66F1AB05C701D365CC94F"
    };

    private static FormManager formManager;
    private static SnappiiApplication instance;
    private static Context context;
    /**
     * Rewritten on every onTrimMemory call, so it reflects only the most recent trim level.
     */
    private static boolean frombackground;
    /**
     * Null until setAppModule is called; getConfig, getProcessorUrl, getUserInfo, setUserInfo and
     * clearMemoryCache each check for that.
     */
    private SnappiiAppModule appModule;
    private int adBoundsCount;
    private PurchasesInfo purchasesInfo;
    private RefWatcher refWatcher;
    private ShoppingCartOld shoppingCart = new ShoppingCartOld();

    private Rect windowRect;

    public static SnappiiApplication getInstance() {
        return instance;
    }

    public static FormManager getFormManager() {
        return formManager;
    }

    /**
     * Casts the application context of whatever context is passed, so it only works when this
     * class is the application declared in the manifest.
     */
    public static RefWatcher getRefWatcher(Context context) {
        SnappiiApplication application = (SnappiiApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Returns null both when no module is set and when the module has no config yet.
     */
    public static Config getConfig() {
        return getInstance().getAppModule() != null ? getInstance().getAppModule().getConfig() : null;
    }

    public static AppTheme getAppTheme() {
        final Config config = getConfig();
        if (config != null) {
            return config.getAppTheme();
        }
        return null;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and every other step, so getInstance already works for
        // code that runs during the rest of startup.
        instance = this;
        super.onCreate();
        // Trees must be planted before the first Timber call on the next line; with no tree,
        // Timber drops the message.
        initLoggers();
        Timber.i("onCreate");
        // The returned watcher is kept so that getRefWatcher can hand it out.
        refWatcher = LeakCanary.install(this);
        // Glide stores its request under this id instead of the view's default tag, leaving setTag
        // free for app code; it must run before any Glide view target is created.
        ViewTarget.setTagId(R.id.glide_tag);
        context = getApplicationContext();
        FacebookApi facebookApi = FacebookApiFactory.getApi();
        facebookApi.init(this);
        facebookApi.activateApp(this);
        formManager = new FormManager();
        // One configuration object is shared by the internal and external storage providers.
        StorageConfiguration storageConfiguration = new StorageConfiguration.Builder(context)
                .build();
        InternalStorageProvider.getInstance().init(storageConfiguration);
        ExternalStorageProvider.getInstance().init(storageConfiguration);

        // ORMLite reads this system property to pick its log level, here INFO.
        System.setProperty("com.j256.ormlite.logger.level", Log.Level.INFO.name());

        SAds.init(ADS_TEST_DEVICES);

        AwsWrapper.loadCachingConfiguration(this);
    }

    /**
     * Plants the Crashlytics Timber tree, starts Fabric with crash reporting explicitly enabled,
     * attaches build metadata as custom keys on every report, and routes Analytics events to
     * Answers.
     */
    private void initLoggers() {
        Timber.plant(new CrashlyticsReportingTree());
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Crashlytics.Builder builder = new Crashlytics.Builder()
                .core(core);
        Fabric.with(this, builder.build());
        Crashlytics.setString("build_version", "9be0f4dd4");
        Crashlytics.setString("build_date", "2018-12-20 13:00:03");
        Crashlytics.setInt("code_version", 46);

        Analytics.addEventLogger(AnswersKitEventLogger.create(Answers.getInstance()));
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Specifies whether current app is Preview app.
     *
     * @return true for Preview app, false otherwise.
     */
    public boolean isPreview() {
        return getResources().getBoolean(R.bool.isPreviewApp);
    }

    /**
     * @return url of processor which will be used for network requests
     */
    @Nullable
    synchronized public String getProcessorUrl() {
        // Synchronized with respect to other synchronized methods of this instance. Before a
        // module exists, the URL comes from DefaultProcessorUrlProvider.
        return appModule != null
                ? appModule.getProcessorUrlProvider().getProcessorUrl()
                : DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
    }

    /**
     * Provides info of current app user
     *
     * @return This method returns EMPTY_USER if there is no user logged in
     */
    @NonNull
    public UserLoginInfo getUserInfo() {
        // A missing module and a provider that returns null both map to EMPTY_USER, so callers
        // never see null.
        UserLoginInfo userInfo = null;
        if (getAppModule() != null) {
            userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        }
        return userInfo == null ? UserLoginInfo.EMPTY_USER : userInfo;
    }

    public void setUserInfo(UserLoginInfo userInfo) {
        // Without a module the info is silently discarded.
        if (getAppModule() != null) {
            getAppModule().getUserCredentialsProvider().storeUserInfo(userInfo);
        }
    }

    public Location getLocation() {
        // The strategy is looked up on every call, so a strategy swapped in LocationProvider takes
        // effect immediately.
        return LocationProvider.getStrategy().getLocation();
    }

    public Address getAddress() {
        return LocationProvider.getStrategy().getAddress();
    }

    public String getDistanceUnits() {
        return LocationProvider.getStrategy().getDistanceUnits();
    }

    public int getAdBoundsCount() {
        return adBoundsCount;
    }

    public void setAdBoundsCount(int adBoundsCount) {
        this.adBoundsCount = adBoundsCount;
    }

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    /**
     * Empties the data source and formula caches unconditionally; font caches are cleared only
     * when a module exists.
     */
    private void clearMemoryCache() {
        DataSourceManager.getInstance().clearMemoryCache();
        FormulasEngine.clearCache();
        if (appModule != null) {
            appModule.getFontsProvider().clearMemoryCache();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Timber.i("onTrimMemory at level %s", level);
        // True only for TRIM_MEMORY_BACKGROUND or TRIM_MEMORY_UI_HIDDEN; any other level, such as
        // a running-low level, resets the flag to false.
        setFromBackground(level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        super.onTrimMemory(level);
        // Glide trims according to the level, but the app caches below are cleared completely
        // whatever the level.
        GlideApp.get(this).trimMemory(level);
        clearMemoryCache();
    }

    @Override
    public void onLowMemory() {
        Timber.i("onLowMemory");
        super.onLowMemory();
        // Unlike onTrimMemory, this clears only Glide's memory cache and leaves the data, formula
        // and font caches intact.
        GlideApp.get(this).clearMemory();
    }

    public static boolean isFromBackground() {
        return frombackground;
    }

    public static void setFromBackground(boolean frombackground) {
        SnappiiApplication.frombackground = frombackground;
    }

    public void setWindowRect(Rect windowRect) {
        this.windowRect = windowRect;
    }

    public Rect getWindowRect() {
        return windowRect;
    }
}
