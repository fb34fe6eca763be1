/*
 * Keeps many JSON lists of one element type, each under a caller-supplied key in the same
 * preferences, by building a short-lived ListProperty for that key on every get or put.
 */
package com.solrafen.snappii.preferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class MultiListProperty<T> {
	private final VersionedPrefs prefs;
	private final Class<T> clazz;
	private final Type type;
	private Gson gson;

	public MultiListProperty(VersionedPrefs prefs, Gson gson, Class<T> clazz, Type type) {
		this.prefs = prefs;
		this.gson = gson;
		this.clazz = clazz;
		this.type = type;
	}

	public List<T> get(String key) {
		ListProperty<T> listProperty = new ListProperty<T>(prefs, gson, key, clazz, type);
		return listProperty.all();
	}

	public void put(String key, List<T> list) {
		ListProperty<T> listProperty = new ListProperty<T>(prefs, gson, key, clazz, type);
		listProperty.save(list);
	}
}
