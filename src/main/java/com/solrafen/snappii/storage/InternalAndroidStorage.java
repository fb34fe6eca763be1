/*
 * Resolves the app's private base directories once, in the constructor. It prefers the
 * app-specific area on external storage and falls back to internal storage when the media is not
 * mounted or Android returns no directory. Later changes in mount state are not reflected, because
 * the getters only return the cached Files.
 */
package com.solrafen.snappii.storage;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class InternalAndroidStorage {

    private StorageConfiguration configuration;
    private File rootDir;
    private File internalDir;
    private File cacheDir;

    public InternalAndroidStorage(StorageConfiguration configuration) {
        // The configuration must be stored first, because the three helpers below read its
        // application context.
        this.configuration = configuration;
        rootDir = getRootDir();
        internalDir = getInternalDir();
        cacheDir = getExternalPrivateCacheDir();
    }

    public File root() {
        return rootDir;
    }

    public File cache() {
        return cacheDir;
    }

    public File internal() {
        return internalDir;
    }

    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private File getRootDir() {
        File externalDir = null;
        if (isExternalStorageWritable()) {
            File externalFilesDir = configuration.getApplicationContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                // The package name is added as an extra level inside the external files dir; the
                // internal fallback gets no such level.
                externalDir = new File(externalFilesDir, configuration.getApplicationContext().getPackageName());
            }
        }
        return externalDir == null ? configuration.getApplicationContext().getFilesDir() : externalDir;
    }

    private File getExternalPrivateCacheDir() {
        File externalCacheDir = null;
        if (isExternalStorageWritable()) {
            File[] dirs = ContextCompat.getExternalCacheDirs(configuration.getApplicationContext());
            // The first entry is the primary external cache; a null or empty array counts as
            // unavailable.
            externalCacheDir = dirs != null && dirs.length > 0 ? dirs[0] : null;
        }
        return externalCacheDir == null ? configuration.getApplicationContext().getCacheDir() : externalCacheDir;
    }

    private File getInternalDir() {
        return configuration.getApplicationContext().getFilesDir();
    }

}
