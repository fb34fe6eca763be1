package com.solrafen.snappii.storage;

import java.io.File;

/**
 * A folder of the app's storage. Modes of the newFile / newCachedFile calls: 0 replaces an existing
 * file, 1 picks a free name, any other value returns the file as it is.
 */
public interface StorageDir {

    File get();

    File newFile(String fileName);

    File newFile(String fileName, int mode);

    File newCachedFile(String url);

    File newCachedFile(String url, int mode);

    File newCachedFile(String url, String extension);

    File newCachedFile(String url, String extension, int mode);
}
