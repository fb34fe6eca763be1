/*
 * Fetches all localized strings for the module's app through its requestor when load is called,
 * and keeps them in a map that get reads. Before load, or after a failed fetch, every lookup
 * returns null.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.IOException;
import java.util.Map;

public class ServerLocalizationProvider extends LocalizationProvider {
	private Map<String, String> localizedStrings;
	private SnappiiAppModule appModule;

	public ServerLocalizationProvider(SnappiiAppModule appModule) {
		this.appModule = appModule;
	}

	@Override
	public String get(String key) {
		return localizedStrings != null ? localizedStrings.get(key) : null;
	}

	@Override
	public void load() {
		localizedStrings = loadInternal();
	}

	/**
	 * This method is protected so subclasses can wrap the fetch; an IOException becomes a null
	 * result, while other exceptions reach the caller.
	 */
	protected Map<String, String> loadInternal() {
		Map<String, String> res;
		NewSnappiiRequestor requestor = appModule.getRequestor();
		try {
			res = requestor.getLocalizableStrings(appModule.getAppId(), null);
		} catch (IOException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}


}
