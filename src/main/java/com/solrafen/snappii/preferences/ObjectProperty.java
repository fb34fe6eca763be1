/*
 * Stores a single value as JSON under a fixed key in the owning VersionedPrefs' preferences,
 * deserializing it with the full generic type from the TypeToken.
 */
package com.solrafen.snappii.preferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class ObjectProperty<T> {
	private final String TAG;
	private final String key;
	private final Type type;
	private VersionedPrefs prefs;
	private Gson gson;

	public ObjectProperty(VersionedPrefs prefs, Gson gson, String key, TypeToken<T> typeToken) {

		this.prefs = prefs;
		this.gson = gson;
		this.key = key;
		this.type = typeToken.getType();
		TAG = "ObjectProperty<" + typeToken.getRawType().getSimpleName() + ">";

	}

	public T get() {
		String json = prefs.getSharedPreferences().getString(key, null);
		// Returns null when the key is missing or blank, and also when parsing fails, after
		// logging the error.
		if (StringUtils.isNotBlank(json)) {
			try {
				return gson.fromJson(json, type);
			} catch (JsonSyntaxException e) {
				Timber.e(e);
			}
		}
		return null;
	}

	public void set(T address) {
		String json = gson.toJson(address);
		prefs.getSharedPreferences().edit().putString(key, json).apply();
	}
}
