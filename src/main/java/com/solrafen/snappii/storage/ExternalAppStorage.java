/*
 * Wraps the public directories from ExternalAndroidStorage as StorageDir objects, each nested one
 * level deeper under the app key unless that key is empty. The directories are built once in the
 * constructor, and because StorageDirImpl calls mkdirs on construction they are requested on disk
 * right away. Only the five shared kinds are offered; root, codes and thumbnails throw
 * UnsupportedOperationException.
 */
package com.solrafen.snappii.storage;

import java.io.File;

public class ExternalAppStorage implements AppStorage {

    private StorageDir reports;
    private StorageDir pictures;
    private StorageDir photos;
    private StorageDir downloads;
    private StorageDir media;

    /**
     * Package-private, so ExternalStorageProvider builds it. With app key "k", pictures resolves
     * to Pictures/<app label>/k, while downloads becomes Downloads/k because the public Downloads
     * folder carries no label.
     */
    ExternalAppStorage(ExternalAndroidStorage externalStorage, String appKey, FilenameGenerator filenameGenerator) {
        reports = createStorageDir(externalStorage.documents(), appKey, filenameGenerator);
        pictures = createStorageDir(externalStorage.pictures(), appKey, filenameGenerator);
        photos = createStorageDir(externalStorage.photos(), appKey, filenameGenerator);
        downloads = createStorageDir(externalStorage.downloads(), appKey, filenameGenerator);
        media = createStorageDir(externalStorage.media(), appKey, filenameGenerator);
    }

    @Override
    public StorageDir root() {
        throw new UnsupportedOperationException("External storage does not support operation root()");
    }

    @Override
    public StorageDir codes() {
        throw new UnsupportedOperationException("External storage does not support operation codes()");
    }

    @Override
    public StorageDir thumbnails() {
        throw new UnsupportedOperationException("External storage does not support operation thumbnails()");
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
        return downloads;
    }

    @Override
    public StorageDir media() {
        return media;
    }

    private StorageDir createStorageDir(File parent, String key, FilenameGenerator filenameGenerator) {
        // An empty key reuses the parent itself instead of adding a nameless child.
        return key.isEmpty() ? new StorageDirImpl(parent, filenameGenerator) : StorageDirImpl.create(parent, key, filenameGenerator);
    }
}
