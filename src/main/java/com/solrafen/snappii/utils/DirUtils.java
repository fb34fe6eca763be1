package com.solrafen.snappii.utils;

import java.io.File;
import java.io.IOException;

/**
 * Folder operations of the JavaScript file system API.
 */
public final class DirUtils {

    private DirUtils() {
    }

    /**
     * Deletes everything inside the folder, keeping the folder.
     */
    public static void clearDirectory(File directory) throws IOException {
        org.apache.commons.io.FileUtils.cleanDirectory(directory);
    }

    /**
     * Copies the folder with its content to the target folder (created if missing).
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(source, target);
    }
}
