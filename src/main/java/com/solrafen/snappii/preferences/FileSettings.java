/*
 * Holds a file, a key and a Gson instance for settings kept outside SharedPreferences.
 */
package com.solrafen.snappii.preferences;

import com.google.gson.Gson;

import java.io.File;

public class FileSettings  {
	protected File persistentDirectory;
	protected String key;
	protected Gson gson;

	public FileSettings(File persistentDirectory, String key, Gson gson) {
		this.persistentDirectory = persistentDirectory;
		this.key = key;
		this.gson = gson;
	}
}
