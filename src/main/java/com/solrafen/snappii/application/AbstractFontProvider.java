/*
 * Resolves fonts through two tiers: the memory cache first, then a disk cache file that is turned
 * into a Typeface and promoted to memory. load drops names already cached in either tier and
 * passes the rest to the subclass's loadFonts, which receives both caches to fill.
 * getTypeFaceOneOf tries the names in order and falls back to Typeface.DEFAULT, so it never
 * returns null.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.util.Collection;

import timber.log.Timber;

public abstract class AbstractFontProvider implements FontsProvider {

    private FontsMemoryCache memoryCache;
    private FontsDiskCache diskCache;

    public AbstractFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    @Override
    public void load(Collection<String> fontNames) {
        // Guava's filter returns a live view, not a copy. For example, ["Default", "Arial", null]
        // with Arial uncached reaches loadFonts as just ["Arial"].
        fontNames = Collections2.filter(fontNames, new Predicate<String>() {
            @Override
            public boolean apply(String fontName) {
                return fontName != null && !memoryCache.contains(fontName) && !diskCache.contains(fontName) &&
                        !"Default".equals(fontName);
            }
        });
        loadFonts(fontNames, memoryCache, diskCache);
    }

    @Nullable
    private Typeface getTypefaceByName(String fontName) {
        // "Default" is never loaded under its own name; it resolves only if Verdana is already
        // cached.
        if ("Default".equals(fontName)) {
            fontName = "Verdana";
        }
        Typeface typeface = memoryCache.get(fontName);
        if (typeface == null) {
            typeface = loadFromDiskCache(fontName);
        }
        return typeface;
    }

    @Nullable
    protected Typeface loadFromDiskCache(String fontName) {
        File file = diskCache.get(fontName);
        Typeface typeface = null;
        // A file that cannot be turned into a typeface is logged and yields null, so the caller
        // moves on to the next candidate name.
        if (file != null && file.exists()) {
            try {
                typeface = Typeface.createFromFile(file);
                memoryCache.put(fontName, typeface);
            } catch (Exception e) {
                Timber.e("Couldn't load typeface from disk cache: " + e.getMessage());
            }
        }
        return typeface;
    }

    protected abstract void loadFonts(Collection<String> fontNames, FontsMemoryCache memoryCache,
                                      FontsDiskCache diskCache);

    @NonNull
    @Override
    public Typeface getTypeFaceOneOf(String... fontNames) {
        Typeface typeface = null;
        for (String fontName : fontNames) {
            if (fontName != null) {
                typeface = getTypefaceByName(fontName);
                if (typeface != null) {
                    break;
                }
            }
        }
        return typefaceOrDefault(typeface);
    }

    @Override
    public void clearMemoryCache() {
        memoryCache.clear();
    }

    @NonNull
    private Typeface typefaceOrDefault(@Nullable Typeface typeface) {
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }
}
