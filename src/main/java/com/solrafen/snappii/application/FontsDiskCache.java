/*
 * Contract for on-disk font files: nullable lookup, presence check and new-file creation.
 */
package com.solrafen.snappii.application;

import android.support.annotation.Nullable;

import java.io.File;

public interface FontsDiskCache {
    @Nullable
    File get(String fontName);

    boolean contains(String fontName);

    File createFileForFont(String fontName);
}
