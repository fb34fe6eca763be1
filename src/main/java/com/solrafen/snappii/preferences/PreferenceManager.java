/*
 * Opens named private SharedPreferences and resets them whenever their stored prefVersion is not
 * 3.
 */
package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

public class PreferenceManager {

	/**
	 * Use getConfigStoragePreferences(storeId) with appconfig- prefix
	 */
	@Deprecated
	public static SharedPreferences getSharedPreferences(String name) {
		SharedPreferences sp = SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		// A missing or different version wipes every entry and writes version 3, so older data is
		// lost on first access.
		if (!sp.contains("prefVersion") || sp.getInt("prefVersion", -1) != 3) {
			sp.edit().clear().putInt("prefVersion", 3).apply();
		}
		return sp;
	}

	public static SharedPreferences getConfigStoragePreferences(String storeId) {
		return getSharedPreferences("appconfig-" + storeId);
	}

}
