/*
 * A TextInput variant that reads an integer minimum, 1 by default, from the "minLength" key and
 * always reports auto-fill as enabled.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class CountInput extends TextInput {
	private int minValue = 1;

	public CountInput() {
	}

	public CountInput(SnappiiButton parentButton, JsonObject json) {
		super(parentButton, json);
		parseFromJson(json);
	}

	private void parseFromJson(JsonObject json) {
		if (json.has("minLength")) {
			minValue = json.get("minLength").getAsInt();
		}
	}
	public int getMinValue(){
		return minValue;
	}

	@Override
	public boolean isEnableAutoFill() {
		return true;
	}
}
