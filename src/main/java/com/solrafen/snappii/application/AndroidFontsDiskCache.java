/*
 * Stores downloaded font files in a "fonts" subdirectory of the given cache directory, each file
 * named exactly after its font. get and contains report only files that exist on disk.
 * createFileForFont returns the path without creating anything.
 */
package com.solrafen.snappii.application;

import android.support.annotation.Nullable;

import java.io.File;

import timber.log.Timber;

public class AndroidFontsDiskCache implements FontsDiskCache {
    private File fontsDirectory;

    public AndroidFontsDiskCache(File cacheDirectory) {
        fontsDirectory = new File(cacheDirectory, "fonts");
        // mkdir creates only the last directory level, and its result is not checked.
        if (!fontsDirectory.exists()) {
            fontsDirectory.mkdir();
        }
    }

    @Nullable
    @Override
    public File get(String fontName) {
        File typefaceFile = getTypefaceFile(fontName);
        return typefaceFile != null && typefaceFile.exists() ? typefaceFile : null;
    }

    @Override
    public boolean contains(String fontName) {
        File typefaceFile = getTypefaceFile(fontName);
        return typefaceFile != null && typefaceFile.exists();
    }

    @Override
    public File createFileForFont(String fontName) {
        return getTypefaceFile(fontName);
    }

    @Nullable
    private File getTypefaceFile(String fontName) {
        File file = null;
        try {
            // The File constructor throws NullPointerException for a null name; that is caught and
            // null is returned, so get yields null and contains yields false.
            file = new File(fontsDirectory, fontName);
        } catch (NullPointerException e) {
            Timber.e(e);
        }
        return file;
    }
}
