/*
 * Hands out an AppPrefs instance keyed by app id and user id, and rebuilds it whenever that key
 * changes, as when another user logs in. Each new instance first has its stored version checked.
 * If the stored version is older than the implementation version, a migration is run and the
 * stored version is raised.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.VersionedPrefs;
import com.solrafen.snappii.preferences.migration.PreferencesMigration;
import com.solrafen.snappii.preferences.migration.PreferencesMigrationManager;

import timber.log.Timber;

public class DefaultAppPrefsProvider implements AppPrefsProvider {

	private final SnappiiAppModule appModule;

	private AppPrefs appPrefs = null;

	DefaultAppPrefsProvider(SnappiiAppModule appModule) {
		this.appModule = appModule;
	}

	@Override
	public AppPrefs getAppPrefs() {
		String key = getAppPrefsKey();
		// The key is computed outside the lock, and the check and replacement happen inside it so
		// concurrent callers don't each build and migrate their own instance.
		synchronized (AppPrefs.class) {
			if (appPrefs == null || !appPrefs.getKey().equals(key)) {
				appPrefs = new AppPrefs(appModule.getApplicationContext(), key);
				checkVersionAndUpgrade(appPrefs);
			}
		}
		return appPrefs;
	}

	public String getAppPrefsKey() {
		long appId = appModule.getAppLoadRequest().getAppId();
		// getUserInfo must return non-null here, since getID is called on it directly.
		UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();
		int userId = userInfo.getID();
		// App 42 with user 7 gives the key "42_7", so each user of each app gets separate
		// preferences.
		return String.valueOf(appId) + "_" + String.valueOf(userId);
	}

	public <T extends VersionedPrefs> void checkVersionAndUpgrade(T appPrefs) {
		int oldVersion = appPrefs.getCurrentVersion();
		Timber.d(appPrefs.toString());
		// A stored version of -1 is skipped entirely: no migration runs and no version is written.
		if (oldVersion != -1 && oldVersion < appPrefs.getImplementationVersion()) {
			PreferencesMigration<T> preferencesMigration = PreferencesMigrationManager.create(SnappiiApplication.getContext(), appPrefs);
			if (preferencesMigration != null) {
				preferencesMigration.onUpgrade(appPrefs, SnappiiApplication.getContext(), oldVersion, appPrefs.getImplementationVersion());
			}
			// The version is raised even when no migration exists for this pair, so the upgrade is
			// not attempted again.
			appPrefs.setCurrentVersion(appPrefs.getImplementationVersion());
		}
	}
}
