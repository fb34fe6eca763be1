/*
 * Checks whether a user type is permitted by matching it, ignoring case, against a list of strings
 * read from a JSON array. ALL overrides the check to permit every type.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public class UserTypeSettings {
	public UserTypeSettings() {}
	
	public UserTypeSettings(String[] types) {
		this.allowedUserTypes = types;
	}
	
	public static final UserTypeSettings ALL = new UserTypeSettings() {
		public boolean isTypeAllowed(String type) {
			return true;
		};
	};
	
	/**
	 * Stays null after the no-arg constructor, so isTypeAllowed throws unless it is overridden, as
	 * in ALL.
	 */
	private  String[] allowedUserTypes = null;
	
	public boolean isTypeAllowed(String type) {
		boolean allowed = false;
		for (String allowedType : allowedUserTypes) {
			if (allowedType.equalsIgnoreCase(type)) {
				allowed = true;
				break;
			}
		}
		return allowed;
	}

	/**
	 * Each element must be a JSON string. Example: ["Admin","guest"] permits "GUEST".
	 */
	public static UserTypeSettings GetSettingsFromJson(JsonArray arr) {
		String[] allowedUserTypes = new String[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			JsonElement ue = arr.get(i);
			allowedUserTypes[i] = ue.getAsString();
		}
		return new UserTypeSettings(allowedUserTypes);
	}
}
