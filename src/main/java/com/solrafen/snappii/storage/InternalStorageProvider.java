/*
 * Process-wide holder for the internal app storage. getInstance returns the lazily created
 * singleton, init must run before getAppStorage, and each init replaces the storage with a newly
 * built tree.
 */
package com.solrafen.snappii.storage;

public class InternalStorageProvider {

    /**
     * This is volatile for the double-checked locking in getInstance.
     */
    private static volatile InternalStorageProvider sInstance;

    private InternalAppStorage INTERNAL_STORAGE = null;

    public static InternalStorageProvider getInstance() {
        if (sInstance == null) {
            synchronized (InternalStorageProvider.class) {
                if (sInstance == null) {
                    sInstance = new InternalStorageProvider();
                }
            }
        }

        return sInstance;
    }

    private InternalStorageProvider() {
    }

    public synchronized void init(StorageConfiguration configuration) {
        InternalAndroidStorage internalStorage = new InternalAndroidStorage(configuration);
        INTERNAL_STORAGE = new InternalAppStorage(internalStorage, configuration.getAppKey(), configuration.getFilenameGenerator());
    }

    public AppStorage getAppStorage() {
        // Fails fast with IllegalStateException instead of returning null when init has not run
        // yet.
        if (INTERNAL_STORAGE == null) {
            throw new IllegalStateException(InternalStorageProvider.class.getSimpleName() + " is not initialized. Call init first");
        }
        return INTERNAL_STORAGE;
    }
}
