/*
 * Wraps the server localization fetch with a cache. By default the cache is read first, and the
 * server is asked only when the cache is empty. With forceRenew set, the server is asked first,
 * and the cache is used when the server returns null or throws. A non-null server result is always
 * saved to the cache.
 */
package com.solrafen.snappii.application;

import java.util.Map;

public class CachedServerLocalizationProvider extends ServerLocalizationProvider {

	private LocalizationsCache cache;
	private boolean forceRenew = false;

	public CachedServerLocalizationProvider(SnappiiAppModule appModule, LocalizationsCache cache) {
		super(appModule);
		this.cache = cache;
	}

	public CachedServerLocalizationProvider(SnappiiAppModule appModule, LocalizationsCache cache, boolean forceRenew) {
		this(appModule, cache);
		this.forceRenew = forceRenew;
	}

	@Override
	protected Map<String, String> loadInternal() {
		return forceRenew ? forceRenew() : loadNormalFlow();
	}

	private Map<String, String> loadNormalFlow() {
		Map<String, String> loadFromCache = loadFromCache();
		if (loadFromCache == null) {
			loadFromCache = loadFromServer();
		}
		return loadFromCache;
	}

	private Map<String, String> forceRenew() {
		Map<String, String> res;
		try {
			res = loadFromServer();
			if (res == null) {
				res = loadFromCache();
			}
		} catch (Exception e) {
			res = loadFromCache();
		}

		return res;
	}

	private Map<String, String> loadFromCache() {
		// An empty cache yields null so the normal flow falls through to the server.
		if (!cache.isEmpty()) {
			return cache.load();
		}
		return null;
	}

	private Map<String, String> loadFromServer() {
		Map<String, String> res = super.loadInternal();
		// The flag is cleared even when the server returns null, so later loads go cache-first; if
		// super.loadInternal throws, this line is skipped and the flag stays set.
		forceRenew = false;
		if (res != null) {
			cache.save(res);
		}
		return res;
	}
}
