/*
 * Process-wide holder that builds the external app storage from a StorageConfiguration when init
 * is called.
 */
package com.solrafen.snappii.storage;

public class ExternalStorageProvider {


    /**
     * This is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile ExternalStorageProvider sInstance;

    private ExternalAppStorage EXTERNAL_STORAGE = null;

    public static ExternalStorageProvider getInstance() {
        if (sInstance == null) {
            synchronized (ExternalStorageProvider.class) {
                if (sInstance == null) {
                    sInstance = new ExternalStorageProvider();
                }
            }
        }

        return sInstance;
    }

    private ExternalStorageProvider() {
    }

    /**
     * Each call replaces the previous storage with a freshly built one.
     */
    public synchronized void init(StorageConfiguration configuration) {
        ExternalAndroidStorage externalStorage = new ExternalAndroidStorage(configuration);
        EXTERNAL_STORAGE = new ExternalAppStorage(externalStorage, configuration.getAppKey(), configuration.getFilenameGenerator());
    }
}
