/*
 * Keeps loaded typefaces in memory keyed by file name, evicting the least recently used entries.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.util.LruCache;

public class LruFontMemCache implements FontsMemoryCache {
	private LruCache<String, Typeface> memCache;

	public LruFontMemCache() {
		// sizeOf is not overridden, so every entry counts as 1 and the limit is 1048576 entries,
		// not bytes.
		memCache = new LruCache<>(1048576);
	}

	@Override
	public Typeface get(String file) {
		return memCache.get(file);
	}

	@Override
	public void put(String file, Typeface font) {
		memCache.put(file, font);
	}

	@Override
	public boolean contains(String file) {
		// This goes through get, so a check also marks the entry as recently used.
		return get(file) != null;
	}

	@Override
	public void clear() {
		memCache.evictAll();
	}
}
