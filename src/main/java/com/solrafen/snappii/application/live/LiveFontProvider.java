/*
 * Resolves fonts for the live app by looking in bundled assets before anywhere else. For a batch,
 * each font name is mapped to a lowercase file name with underscores. Typefaces found this way go
 * straight into the memory cache, and the rest are passed together to the network font provider if
 * one was given. For a single font, a missing asset falls back to the base class disk cache
 * lookup.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.google.common.collect.Lists;
import com.solrafen.snappii.application.AbstractFontProvider;
import com.solrafen.snappii.application.FontsDiskCache;
import com.solrafen.snappii.application.FontsMemoryCache;
import com.solrafen.snappii.application.FontsProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class LiveFontProvider extends AbstractFontProvider {
    private static final String TAG = "LiveFontProvider";
    /**
     * Asset subfolder that holds the bundled .ttf files; it is both the directory that gets listed
     * and the prefix of each asset path.
     */
    private static String FONTS_ASSETS_DIRECTORY = "fonts";
    private Context applicationContext;
    private FontsProvider networksFontProvider;
    private final FontsMemoryCache memoryCache;


    public LiveFontProvider(Context applicationContext, FontsMemoryCache memoryCache, FontsDiskCache cache,
            FontsProvider networksFontProvider) {
        super(memoryCache, cache);
        this.memoryCache = memoryCache;
        this.applicationContext = applicationContext;
        this.networksFontProvider = networksFontProvider;
    }

    @Override protected void loadFonts(Collection<String> fontsSet, FontsMemoryCache memoryCache,
            FontsDiskCache diskCache) {
        AssetManager assets = applicationContext.getAssets();
        Set<String> fontToLoadFromServer = new HashSet<>();
        for (String fontUrl : fontsSet) {
            Typeface typeface = loadFontFromAsset(fontUrl, assets);
            if (typeface != null) {
                memoryCache.put(fontUrl, typeface);
            } else {
                fontToLoadFromServer.add(fontUrl);
            }
        }
        // When the network provider is null, unmatched fonts stay unloaded, and an empty set skips
        // the call entirely.
        if (!fontToLoadFromServer.isEmpty() && (networksFontProvider != null)) {
            networksFontProvider.load(fontToLoadFromServer);
        }
    }

    private Typeface loadFontFromAsset(String fontUrl, AssetManager assets) {
        String fontFileName = getFontFileName(fontUrl);
        Typeface typeface = null;
        if (assetsHasFont(assets, fontFileName)) {
            typeface = Typeface.createFromAsset(assets, getFontAssetsPath(fontFileName));
        }
        return typeface;
    }

    private String canonicalizeFontName(String fontUrl) {
        // Locale.US keeps lowercasing independent of the device locale, so for example "Open Sans"
        // becomes "open_sans" and then the file name "open_sans.ttf".
        return fontUrl.replace(" ", "_").toLowerCase(Locale.US);
    }

    private boolean assetsHasFont(AssetManager assets, String fontFileName) {
        boolean result = false;
        try {
            // The directory is listed again on every lookup. Any IOException leaves the result
            // false, so the font is treated as absent from assets.
            String[] assetsFiles = assets.list(FONTS_ASSETS_DIRECTORY);
            ArrayList<String> fontsAssetsFiles = Lists.newArrayList(assetsFiles);
            result = fontsAssetsFiles.contains(fontFileName);
        } catch (IOException e) {
        }
        return result;
    }

    private String getFontFileName(String fontUrl) {
        return canonicalizeFontName(fontUrl) + ".ttf";
    }

    private String getFontAssetsPath(String fontFileName) {
        return FONTS_ASSETS_DIRECTORY + File.separator + fontFileName;
    }

    @Override
    protected Typeface loadFromDiskCache(String fontUrl) {
        // Assets take priority over the disk cache here as well, and a hit is stored in memory so
        // later lookups skip both.
        Typeface typeface = loadFontFromAsset(fontUrl, applicationContext.getAssets());
        if (typeface != null) {
            memoryCache.put(fontUrl, typeface);
        } else {
            typeface = super.loadFromDiskCache(fontUrl);
        }
        return typeface;
    }
}
