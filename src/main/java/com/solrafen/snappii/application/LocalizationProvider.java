/*
 * Base for looking up localized strings. Subclasses load and resolve keys, and the two-argument
 * get returns the default when the lookup gives null or an empty string, logging the miss at
 * verbose level.
 */
package com.solrafen.snappii.application;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public abstract class LocalizationProvider {

	public abstract void load();

	public abstract String get(String key);

	public String get(String key, String defaultValue) {
		String value = get(key);
		if (StringUtils.isEmpty(value)) {
			Timber.v("Localization string with key " + key + " not found");
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}
}
