/*
 * Supplies the configuration bundled in the APK's assets folder as a local provider. The version
 * comes from the appVersion string resource. The config text is decrypted from a file under
 * "config/" on first request and then kept in memory. The file is chosen by device type, falling
 * back to the default entry.
 */
package com.solrafen.snappii.application.configloader;

import android.content.Context;
import android.content.res.AssetManager;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

public class AssetsConfigProvider extends ConfigProvider {

    /**
     * Held weakly so the provider does not keep an Activity alive; once the context is collected,
     * getConfig returns only what it has already cached.
     */
    private WeakReference<Context> contextWeakReference = null;
    private String configString = null;
    private Boolean isAvailable = null;
    private final Object availabilityFlagLocker = new Object();

    public AssetsConfigProvider(Context context) {
        contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    public ConfigVersion getVersion() {
        // The resource must hold a plain integer, or parseLong throws NumberFormatException.
        long assetsVersion = Long.parseLong(contextWeakReference.get().getResources().getString(R.string.appVersion));
        return new ConfigVersion(assetsVersion);
    }

    @Override
    public String getConfig() throws Exception {
        // Decrypts at most once; a null result leaves the cache empty, so the next call tries
        // again.
        if (configString == null && contextWeakReference.get() != null) {
            AssetManager assets = contextWeakReference.get().getAssets();
            configString = Encryptor.DecryptConfig(assets, getConfigFileName(assets));
        }
        return configString;
    }

    public static String getConfigFileName(AssetManager assets) throws IOException {
        // use correct config for tablets/smartphones, falling back to the default one

        String[] configs = assets.list("config");
        int deviceType = Utils.getDeviceType();
        // Config.configFiles is looked up by the device type number, with key 0 used as the
        // default.
        String configName = Config.configFiles.get(deviceType);
        String defaultConfig = Config.configFiles.get(0);
        // If the device-specific name is not among the files listed under "config", the default is
        // used; a null listing also counts as not found.
        configName = ArrayUtils.contains(configs, configName) ? configName : defaultConfig;

        return "config/" + configName;
    }


    @Override
    public boolean isRemote() {
        return false;
    }
}
