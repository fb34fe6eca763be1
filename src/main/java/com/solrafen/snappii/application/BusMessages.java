/*
 * Message types that components pass around to signal app events, each holding only public fields,
 * mostly set by its constructor. The empty classes are bare signals, such as logout, reload, exit,
 * refresh or hiding the progress bar. The others carry what a receiver needs: a loaded app module,
 * a load error with its request and exception, a tab id, a location with its address, login info,
 * or purchase and subscription details tied to the id of the control that asked. None of the
 * classes holds logic or shared state.
 */
package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.UserLoginInfo;

public class BusMessages {

	public static final class AppLoadedMessage {
		public SnappiiAppModule appModule;

		public AppLoadedMessage(SnappiiAppModule appModule) {
			this.appModule = appModule;
		}
	}

	/**
	 * This class has no constructor, so request stays null until the sender assigns it after
	 * creating the message.
	 */
	public static final class AppUpdateRequest {
		public AppLoadRequest request;
	}

	public static final class AppLoadError {
		public SnappiiAppModule appModule;
		public AppLoadRequest appLoadRequest;
		public Exception exception;

		public AppLoadError(SnappiiAppModule appModule, AppLoadRequest appLoadRequest, Exception exception) {
			this.appModule = appModule;
			this.appLoadRequest = appLoadRequest;
			this.exception = exception;
		}
	}

	public static final class LogoutUser {}

	public static final class ReloadApplication {}

	public static final class ExitFromApplication {}

	public static final class ShowProgressBar {
		public final String label;

		/**
		 * The no-argument form leaves label null, so receivers must allow a progress bar with no
		 * text.
		 */
		public ShowProgressBar() {
			this(null);
		}

		public ShowProgressBar(String label) {
			this.label = label;
		}
	}

	public static final class HideProgressBar {}

	public static final class ChangeUnfinishedSubmissions {}

	public static final class UserInfoChanged {
		public UserLoginInfo loginInfo;

		public UserInfoChanged(UserLoginInfo loginInfo) {
			this.loginInfo = loginInfo;
		}
	}

	/**
	 * Unlike most types in this file, this class is not final, so it can be subclassed.
	 */
	public static class ChangeTab {
		public String tabId;

		public ChangeTab(String tabId) {
			this.tabId = tabId;
		}
	}

	public static final class RefreshApplication {}

	public static final class UpdateLocation {
		public Location location;
		public Address address;

		public UpdateLocation(Location location, Address address) {
			this.location = location;
			this.address = address;
		}
	}

	public static class NeedSnappiiSubscription {
	}

	public static class NeedIapSubscription {
		public String callerControlId;

		public NeedIapSubscription(String callerControlId) {
			this.callerControlId = callerControlId;
		}
	}

	public static class StartPurchaseEvent {
		public String productId;
		public String purchaseItemType;
		public String callerControlId;

		public StartPurchaseEvent(String productId, String purchaseItemType, String callerControlId) {
			this.productId = productId;
			this.purchaseItemType = purchaseItemType;
			this.callerControlId = callerControlId;
		}
	}

	public static class RefreshAppRequestEvent {
		public long appId;
		public int appBranch;
		public ConfigVersion appVersion;
		public String appName;

		public RefreshAppRequestEvent(long appId, int appBranch, ConfigVersion appVersion, String appName) {
			this.appId = appId;
			this.appBranch = appBranch;
			this.appVersion = appVersion;
			this.appName = appName;
		}
	}

	public static class OAuthRegistrationEvent {
		public int datasourceId;
		/**
		 * The record id is a boxed Integer so it can be null, while datasourceId is always a plain
		 * int.
		 */
		public Integer submitTaskRecordId;

		public OAuthRegistrationEvent(int datasourceId, Integer submitTaskRecordId) {
			this.datasourceId = datasourceId;
			this.submitTaskRecordId = submitTaskRecordId;
		}
	}
}
