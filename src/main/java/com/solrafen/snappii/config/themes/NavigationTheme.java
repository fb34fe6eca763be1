/*
 * Holds six navigation colors as 32-bit ARGB ints, read by Gson from a theme's "navigationTheme"
 * object or filled with fixed defaults when that key is absent. Callers obtain an instance from
 * fromJson and read colors through the getters.
 */
package com.solrafen.snappii.config.themes;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class NavigationTheme {

	/**
	 * Gson fills fields whose names match the JSON keys exactly.
	 */
	private int backgroundColor;
	private int foregroundColor;
	private int selectBackgroundColor;
	private int selectForegroundColor;
	private int dividerColor;
	private int headerColor;

	public static NavigationTheme fromJson(JsonObject snappiiTheme, Gson gson) {
		if (!snappiiTheme.has("navigationTheme")) {
			// default color
			return makeDefaultNavigationTheme();
		}

		// If the key holds a non-object value, getAsJsonObject throws IllegalStateException rather
		// than falling back to defaults.
		final JsonObject navigationTheme = snappiiTheme.get("navigationTheme").getAsJsonObject();
		// Keys missing from a present object leave their fields at 0, not at the default colors.
		return gson.fromJson(navigationTheme, NavigationTheme.class);
	}

	/**
	 * Opaque black background with gray text; selection inverts to a white background with black
	 * text.
	 */
	private static NavigationTheme makeDefaultNavigationTheme() {
		final NavigationTheme navigationTheme = new NavigationTheme();
		navigationTheme.setBackgroundColor(0xff000000);
		navigationTheme.setForegroundColor(0xff888888);
		navigationTheme.setSelectBackgroundColor(0xffffffff);
		navigationTheme.setSelectForegroundColor(0xff000000);
		navigationTheme.setDividerColor(0xff000000);
		navigationTheme.setHeaderColor(0xff000000);
		return navigationTheme;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public int getSelectBackgroundColor() {
		return selectBackgroundColor;
	}

	public int getSelectForegroundColor() {
		return selectForegroundColor;
	}

	public int getDividerColor() {
		return dividerColor;
	}

	public int getHeaderColor() {
		return headerColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void setSelectBackgroundColor(int selectBackgroundColor) {
		this.selectBackgroundColor = selectBackgroundColor;
	}

	public void setSelectForegroundColor(int selectForegroundColor) {
		this.selectForegroundColor = selectForegroundColor;
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}

	public void setHeaderColor(int headerColor) {
		this.headerColor = headerColor;
	}

}
