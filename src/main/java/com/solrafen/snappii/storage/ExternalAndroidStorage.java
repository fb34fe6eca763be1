/*
 * Maps the app onto Android's shared public directories. Downloads go straight into the public
 * Downloads folder, while photos, music, pictures and documents each get a subfolder named by the
 * configured app label. Only File paths are built here; nothing is created on disk.
 */
package com.solrafen.snappii.storage;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ExternalAndroidStorage {

    private final String appLabel;

    public ExternalAndroidStorage(StorageConfiguration storageConfiguration) {
        appLabel = storageConfiguration.getAppLabel();
    }

    public File downloads() {
        return getExternalPublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public File photos() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_DCIM), appLabel);
    }

    public File media() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_MUSIC), appLabel);
    }

    public File pictures() {
        return new File(getExternalPublicDirectory(Environment.DIRECTORY_PICTURES), appLabel);
    }

    public File documents() {
        return new File(getDocumentsDir(), appLabel);
    }

    private File getDocumentsDir() {
        // DIRECTORY_DOCUMENTS exists only from KitKat (API 19), so older devices fall back to the
        // literal folder name.
        return getExternalPublicDirectory(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Environment.DIRECTORY_DOCUMENTS : "Documents");
    }

    private static File getExternalPublicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }
}
