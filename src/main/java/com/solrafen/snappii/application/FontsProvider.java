/*
 * Contract for loading named fonts, returning a non-null typeface for one of several names, and
 * dropping cached typefaces.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.support.annotation.NonNull;

import java.util.Collection;

public interface FontsProvider {
    void load(Collection<String> fontNames);

    @NonNull
    Typeface getTypeFaceOneOf(String... fontNames);

    void clearMemoryCache();
}
