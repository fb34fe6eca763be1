/*
 * Interface through which code reaches one loaded app's services. These include its network
 * requestor, user credentials, preferences, localizations, config and config cache, fonts, action
 * bar presenter, notification, exit and restart helpers, and its id and load request. The
 * preferences, localization, config, config cache and font providers have setters, so an
 * implementation keeps them as replaceable state. The type parameter fixes which AppInfo subtype
 * getAppInfo returns.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.configloader.ConfigCache;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public interface SnappiiAppModule<T extends AppInfo> {
	NewSnappiiRequestor getRequestor();

	long getAppId();
	UserCredentialsProvider getUserCredentialsProvider();

	Context getApplicationContext();

	AppPrefsProvider getAppPrefsProvider();

	void setAppPrefsProvider(AppPrefsProvider appPrefsProvider);

	boolean shouldReloadAfterLoginChange(UserLoginInfo userLoginInfo);

	/**
	 * DefaultAppPrefsProvider takes the app id for its preferences key from this request rather
	 * than from getAppId.
	 */
	AppLoadRequest getAppLoadRequest();

	LocalizationProvider getLocalizationProvider();

	void setLocalizationsProvider(LocalizationProvider localizationProvider);

	Config getConfig();

	void setConfig(Config config);

	ConfigCache getConfigCache();

	void setConfigCache(ConfigCache configCache);

	FontsProvider getFontsProvider();

	void setFontsProvider(FontsProvider fontsProvider);

	ActionBarPresenter getActionBarPresenter();

	T getAppInfo();

	ExitAppBehaviour getExitBehaviour();

	NotificationSupport getNotificationSupport();

	ProcessorUrlProvider getProcessorUrlProvider();

	AppRestarter getAppRestarter();

	boolean isTrialAndExpired();
}
