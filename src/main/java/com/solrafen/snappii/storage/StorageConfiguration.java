package com.solrafen.snappii.storage;

import android.content.Context;

/**
 * What the storage providers need: the application context, the app's key (sub folder, empty for none),
 * its label (folder name in the public folders) and how cached files are named.
 */
public class StorageConfiguration {

    private final Context applicationContext;
    private final String appKey;
    private final String appLabel;
    private final FilenameGenerator filenameGenerator;

    private StorageConfiguration(Builder builder) {
        applicationContext = builder.context;
        appKey = builder.appKey;
        appLabel = builder.appLabel;
        filenameGenerator = builder.filenameGenerator;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public FilenameGenerator getFilenameGenerator() {
        return filenameGenerator;
    }

    public static class Builder {
        private final Context context;
        private final String appKey = "";
        private final String appLabel;
        private final FilenameGenerator filenameGenerator = new Md5FilenameGenerator();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
            this.appLabel = this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString();
        }

        public StorageConfiguration build() {
            return new StorageConfiguration(this);
        }
    }
}
