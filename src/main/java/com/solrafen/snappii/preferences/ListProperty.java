/*
 * Stores a whole list as one JSON array under a single SharedPreferences key, rewriting the full
 * array on every change; items are matched by toString text, not equals.
 */
package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ListProperty<T> {
	private final String TAG;
	private final String key;
	private final Type type;
	private VersionedPrefs prefs;
	private Gson gson;

	public ListProperty(VersionedPrefs prefs, Gson gson, String key, Class<T> clazz, Type type) {

		this.prefs = prefs;
		this.gson = gson;
		this.key = key;
		this.type = type;

		TAG = "ListProperty<" + clazz.getSimpleName() + ">";
	}

	public void delete(T t) {
		List<T> list = all();
		if (!list.isEmpty()) {
			for (T item : list) {
				// Only the first item with matching text is removed, and the return right after
				// saving ends the loop once the list has been modified.
				if (item.toString().equals(t.toString())) {
					list.remove(item);
					save(list);
					return;
				}
			}
		}

	}

	public void add(T t) {
		List<T> list = all();
		for (T item : list) {
			// An item whose toString matches an existing one is not added, so the stored list
			// holds no text duplicates.
			if (item.toString().equals(t.toString())) {
				return;
			}
		}
		list.add(t);
		save(list);
	}

	public void save(List<T> list) {
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		String json = gson.toJson(list);

		editor.putString(key, json);
		editor.apply();
	}

	public List<T> all() {
		String json = prefs.getSharedPreferences().getString(key, null);
		// A missing or blank value yields a new empty list.
		List<T> result = new ArrayList<T>();
		if (StringUtils.isNotBlank(json)) {
			result = gson.fromJson(json, type);
		}
		return result;
	}

}
