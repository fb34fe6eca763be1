/*
 * Lays out the app's private directory tree as StorageDir objects, built and created once in the
 * constructor. Root and cache sit under the app key, and config and update sit directly in the
 * internal files dir. Fonts and htmlBundles go under cache, and the remaining content dirs go
 * under root. Downloads are served from the cache directory, not from a folder of their own.
 */
package com.solrafen.snappii.storage;

import java.io.File;

public class InternalAppStorage implements AppStorage {

    private StorageDir root;
    private StorageDir cache;
    private StorageDir config;
    private StorageDir update;
    private StorageDir fonts;
    private StorageDir htmlBundles;
    private StorageDir codes;
    private StorageDir thumbnails;
    private StorageDir reports;
    private StorageDir pictures;
    private StorageDir photos;
    private StorageDir media;

    InternalAppStorage(InternalAndroidStorage storage, String appKey, FilenameGenerator filenameGenerator) {
        root = createStorageDir(storage.root(), appKey, filenameGenerator);
        cache = createStorageDir(storage.cache(), appKey, filenameGenerator);
        // Config and update ignore the app key and always live in the internal files dir, even
        // when root is on external storage.
        config = createStorageDir(storage.internal(), "config", filenameGenerator);
        update = createStorageDir(storage.internal(), "update", filenameGenerator);
        // These derived dirs call cache.get() and root.get(), so cache and root must be assigned
        // first; moving these lines above them would throw NullPointerException.
        fonts = createStorageDir(cache.get(), "fonts", filenameGenerator);
        htmlBundles = createStorageDir(cache.get(), "htmlBundles", filenameGenerator);
        codes = createStorageDir(root.get(), "codes", filenameGenerator);
        thumbnails = createStorageDir(root.get(), "thumbnails", filenameGenerator);
        reports = createStorageDir(root.get(), "reports", filenameGenerator);
        pictures = createStorageDir(root.get(), "pictures", filenameGenerator);
        photos = createStorageDir(root.get(), "photos", filenameGenerator);
        media = createStorageDir(root.get(), "media", filenameGenerator);
    }

    @Override
    public StorageDir root() {
        return root;
    }

    @Override
    public StorageDir codes() {
        return codes;
    }

    @Override
    public StorageDir thumbnails() {
        return thumbnails;
    }

    @Override
    public StorageDir reports() {
        return reports;
    }

    @Override
    public StorageDir pictures() {
        return pictures;
    }

    @Override
    public StorageDir photos() {
        return photos;
    }

    @Override
    public StorageDir downloads() {
        // Downloads share the cache directory, so files saved there sit beside the fonts and
        // htmlBundles subfolders.
        return cache;
    }

    @Override
    public StorageDir media() {
        return media;
    }

    private StorageDir createStorageDir(File parent, String key, FilenameGenerator filenameGenerator) {
        return key.isEmpty() ? new StorageDirImpl(parent, filenameGenerator) : StorageDirImpl.create(parent, key, filenameGenerator);
    }
}
