/*
 * Keeps per-key runtime state for the app (saved addresses, current address and location,
 * per-control input history, per-zone form submission counts, synchronized local data source ids
 * and colour theme) in one private SharedPreferences file named from the key. Simple flags are
 * read and written directly, while structured values go through ObjectProperty, ListProperty and
 * MultiListProperty, which serialize them as JSON with a shared Gson configuration. Every helper
 * calls back into getSharedPreferences, so all values live in the same file. The location and
 * address getters fall back to computed defaults when nothing is stored. getImplementationVersion
 * reports 4, which a migration compares with the stored prefVersion.
 */
package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.themes.AppThemeLite;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Used to store various runtime info:
 * last location, addresses, etc.
 */
public class AppPrefs extends VersionedPrefs {
	private final Context applicationContext;
	private String initialKey;
	private final String key;

	private final ListProperty<Address> addresses;
	private final ObjectProperty<Address> currentAddress;
	private final ObjectProperty<Location> currentLocation;
	private final MultiListProperty<String> inputHistoryProperty;
	private final ObjectProperty<HashMap<String, Integer>> formSubmissionLimit;
	private FileSettings persistentSettings;

	public AppPrefs(Context context, String initialKey) {
		super();

		this.initialKey = initialKey;
		// The preference file name is the key with a prefix, e.g. initialKey "42" gives
		// "appInfo42", while getKey returns the unprefixed "42".
		this.key = makePrefsName(initialKey);
		// Holding the application context, not the one passed in, keeps a short-lived context such
		// as an Activity from being retained by this object.
		this.applicationContext = context.getApplicationContext();

		// One Gson instance is shared by the four properties built here; properties built later in
		// methods create their own with the same settings.
		final Gson gson = getGson();
		addresses = new ListProperty<>(this, gson, "addresses", Address.class, new TypeToken<ArrayList<Address>>() {
		}.getType());
		currentAddress = new ObjectProperty<>(this, gson, "currentAddress", new TypeToken<Address>() {
		});
		currentLocation = new ObjectProperty<>(this, gson, "currentLocation", new TypeToken<Location>() {
		});
		formSubmissionLimit = new ObjectProperty<>(this, gson, "formSubmissionLimit", new TypeToken<HashMap<String, Integer>>() {
		});

		File settingsFile = InternalStorageProvider.getInstance().getAppStorage().root().newFile("settings", 2);
		persistentSettings = new FileSettings(settingsFile, initialKey, gson);

		// This property has no fixed key; each control's list is stored under its own key supplied
		// on every call.
		inputHistoryProperty = new MultiListProperty<>(this, gson, String.class, new TypeToken<ArrayList<String>>() {
		}.getType());
	}

	public boolean getUseCurrentLocation() {
		// Defaults to true until a value has been written.
		return getSharedPreferences().getBoolean("useCurrentLocation", true);
	}

	public void setUseCurrentLocation(boolean currentLocationMode) {
		getSharedPreferences().edit().putBoolean("useCurrentLocation", currentLocationMode).apply();
	}

	public String getDistanceUnit() {
		return getSharedPreferences().getString("distanceUnit", "Kilometers");
	}

	public void setDistanceUnit(String distanceUnit) {
		getSharedPreferences().edit().putString("distanceUnit", distanceUnit).apply();
	}

	public int getUnfinishedSubmissions() {
		return getSharedPreferences().getInt("unfinishedSubmissions", 0);
	}

	public void setUnfinishedSubmissions(int unfinishedSubmissions) {
		getSharedPreferences().edit().putInt("unfinishedSubmissions", unfinishedSubmissions).apply();
	}

	public Address getCurrentAddress() {
		Address result = currentAddress.get();
		if (result == null) {
			// The reverse-geocoded fallback is not stored, and getCurrentLocation itself falls
			// back to a default location when none is saved.
			result = LocationUtils.getAddressByLocation(getCurrentLocation());
		}
		return result;
	}

	public void setCurrentAddress(Address address) {
		currentAddress.set(address);
	}

	public List<String> getHistoryForControl(String controlName) {
		// For example, controlName "city" reads and writes the preference key "city_history".
		return inputHistoryProperty.get(controlName + "_history");
	}

	public void setHistoryForControl(String controlName, List<String> items) {
		inputHistoryProperty.put(controlName + "_history", items);
	}

	public List<Address> getAddresses() {
		return addresses.all();
	}

	public void deleteAddress(Address address) {
		addresses.delete(address);
	}

	public void addAddress(Address address) {
		addresses.add(address);
	}

	public boolean isCommunityTabFirstOpened() {
		final SharedPreferences sharedPreferences = getSharedPreferences();
		boolean result = sharedPreferences.getBoolean("communityTabOpened", true);
		// One-shot flag: the first call returns true and writes false, so every later call returns
		// false.
		sharedPreferences.edit().putBoolean("communityTabOpened", false).apply();
		return result;
	}

	public int getFormSubmissionCount(String zoneId) {
		HashMap<String, Integer> hashMap = formSubmissionLimit.get();
		if (hashMap != null) {
			Integer zoneValue = hashMap.get(zoneId);
			// A missing map and a missing zone both read as zero submissions.
			return zoneValue != null ? zoneValue : 0;
		} else {
			return 0;
		}

	}

	public void setFormSubmissionCount(String zoneId, int newFormSubmissionCount) {
		// The whole map is read, one entry updated and the whole map written back as JSON.
		HashMap<String, Integer> hashMap = formSubmissionLimit.get();
		if (hashMap == null) {
			hashMap = new HashMap<>();
		}
		hashMap.put(zoneId, newFormSubmissionCount);
		formSubmissionLimit.set(hashMap);
	}

	public List<Long> getSynchronizedLocalDataSources() {
		// Returns an empty list when nothing is stored under "localDsSync".
		return getLocalDsSyncListProperty().all();
	}

	public void setSynchronizedLocalDataSources(List<Long> ids) {
		ListProperty<Long> localDsSyncListProperty = getLocalDsSyncListProperty();
		localDsSyncListProperty.save(ids);
	}

	public Location getCurrentLocation() {
		Location result = currentLocation.get();
		if (result == null) {
			result = LocationUtils.getDefaultLocation();
		}
		return result;
	}

	public void setCurrentLocation(Location location) {
		currentLocation.set(location);
	}

	public AppThemeLite getColorTheme() {
		// Read-only here; returns null when no theme is stored or its JSON cannot be parsed.
		return new ObjectProperty<>(this, getGson(), "colorTheme", new TypeToken<AppThemeLite>() {
		}).get();
	}

	@Override
	protected SharedPreferences getSharedPreferences() {
		// Every property of this object reads and writes through this file.
		return applicationContext.getSharedPreferences(key, Context.MODE_PRIVATE);
	}

	public String getKey() {
		return initialKey;
	}

	private ListProperty<Long> getLocalDsSyncListProperty() {
		return new ListProperty<>(this, getGson(), "localDsSync", Long.class, new TypeToken<ArrayList<Long>>() {
		}.getType());
	}

	private Gson getGson() {
		final ExclusionStrategy strategy = new ExclusionStrategy() {

			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return false;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				// Registered only for serialization, so any value of type Bundle is left out of
				// the JSON written.
				return clazz.getName().equals(Bundle.class.getName());
			}
		};
		// setVersion(4) makes Gson ignore fields whose @Since is above 4 or whose @Until is 4 or
		// lower.
		return new GsonBuilder().addSerializationExclusionStrategy(strategy).setVersion(4).create();
	}

	private static String makePrefsName(String initialKey) {
		return "appInfo" + initialKey;
	}

	@Override
	public String toString() {
		return String.format("Key: %s, %s", key, super.toString());
	}

	@Override
	public int getImplementationVersion() {
		return 4;
	}
}
