/*
 * Builds the application's full theme from a configuration JSON tree in one call to parseFromJson,
 * then serves the parsed colors, fonts and sub-themes through getters. Colors become ints through
 * Config.jsonToColor. The button theme comes from ButtonTheme.parseFromJson and the navigation
 * theme from NavigationTheme.fromJson, while input, background-label and text-label themes are
 * mapped by Gson. Until parseFromJson runs, the getters return zero or null.
 */
package com.solrafen.snappii.config.themes;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import java.util.HashMap;
import java.util.Map;

public class AppTheme extends AppThemeLite {

    private String globalFont;

    private String logoIcon = "";

    private int listBackgroundColor;
    private int listAltBackgroundColor;
    private int listHeaderColor;
    private int listTextColor;
    private int searchBackgroundColor;

    private ButtonTheme buttonTheme;
    private NavigationTheme navigationTheme;
    /**
     * Input themes keyed by their own names; holds the built-in default plus any themes listed in
     * the JSON.
     */
    private Map<String, InputTheme> inputThemes;
    private BackgroundLabelTheme backgroundLabelTheme;
    private TextLabelTheme textLabelTheme;


    /**
     * Only keys guarded by has() or null checks may be absent. The theme, viewTheme,
     * searchBarTheme, navBarTheme, tableTheme and cellTheme objects, and the color objects read
     * from them, are read without checks and must exist.
     */
    public void parseFromJson(JsonObject jsonObject, Config config, Gson gson) {
        JsonObject themeJsonObject = jsonObject.get("theme").getAsJsonObject();
        JsonObject viewThemeJsonObject = themeJsonObject.get("viewTheme").getAsJsonObject();

        JsonElement globalFontJsonElement = themeJsonObject.get("globalFont");
        if (globalFontJsonElement != null) {
            globalFont = globalFontJsonElement.getAsString();
        } else {
            globalFont = "Verdana";
        }

        // backgroundColor, navBarColor and foregroundColor are fields inherited from AppThemeLite,
        // filled here from the view color, the nav bar tint and the table section text color.
        backgroundColor = Config.jsonToColor(viewThemeJsonObject.get("backgroundColor").getAsJsonObject());

        JsonObject searchBarThemeJsonObject = themeJsonObject.get("searchBarTheme").getAsJsonObject();
        searchBackgroundColor = Config.jsonToColor(searchBarThemeJsonObject.get("tintColor").getAsJsonObject());

        JsonObject navigationBarThemeJsonObject = themeJsonObject.get("navBarTheme").getAsJsonObject();
        navBarColor = Config.jsonToColor(navigationBarThemeJsonObject.get("tintColor").getAsJsonObject());

        JsonObject tableThemeJsonObject = themeJsonObject.get("tableTheme").getAsJsonObject();
        foregroundColor = Config.jsonToColor(tableThemeJsonObject.get("sectionTextColor").getAsJsonObject());

        JsonObject cellThemeJsonObject = tableThemeJsonObject.get("cellTheme").getAsJsonObject();
        listBackgroundColor = Config.jsonToColor(cellThemeJsonObject.get("backgroundColor").getAsJsonObject());
        listAltBackgroundColor = Config.jsonToColor(cellThemeJsonObject.get("altBackgroundColor").getAsJsonObject());
        listHeaderColor = Config.jsonToColor(cellThemeJsonObject.get("textColor").getAsJsonObject());
        listTextColor = Config.jsonToColor(cellThemeJsonObject.get("detailTextColor").getAsJsonObject());

        // Returns null when the theme has no buttonTheme object; a missing button font falls back
        // to the global font from SnappiiApplication.getAppTheme().
        buttonTheme = ButtonTheme.parseFromJson(themeJsonObject, config);
        navigationTheme = NavigationTheme.fromJson(themeJsonObject, gson);
        inputThemes = new HashMap<>();
        // The built-in default is stored first, so a JSON input theme with the same name
        // overwrites it in the map.
        final InputTheme defaultInputTheme = DefaultInputThemeFactoryKt.create(SnappiiApplication.getContext().getResources());
        inputThemes.put(defaultInputTheme.getName(), defaultInputTheme);

        if (themeJsonObject.has("inputTheme")) {
            final JsonArray inputThemesArray = themeJsonObject.get("inputTheme").getAsJsonArray();
            for (JsonElement inputThemeElement: inputThemesArray) {
                final InputTheme inputTheme = gson.fromJson(inputThemeElement.getAsJsonObject(), InputTheme.class);
                inputThemes.put(inputTheme.getName(), inputTheme);
            }
        }

        // An absent label theme leaves the field as it was, which is null on a first parse.
        if (themeJsonObject.has("backgroundLabelTheme")) {
            backgroundLabelTheme = gson.fromJson(themeJsonObject.getAsJsonObject("backgroundLabelTheme"), BackgroundLabelTheme.class);
        }

        if (themeJsonObject.has("textLabelTheme")) {
            this.textLabelTheme = gson.fromJson(themeJsonObject.getAsJsonObject("textLabelTheme"), TextLabelTheme.class);
            // Registers the label font with config, as ControlTheme does for control fonts.
            config.addFont(textLabelTheme.getFontName());
        }

        // The icon is read from the top-level object, not from the theme object.
        JsonElement iconJsonElement = jsonObject.get("icon");
        if (iconJsonElement != null) {
            logoIcon = iconJsonElement.getAsString();
        }
    }


    public String getGlobalFont() {
        return globalFont;
    }

    public int getListBackgroundColor() {
        return listBackgroundColor;
    }

    public int getListAltBackgroundColor() {
        return listAltBackgroundColor;
    }

    public int getListHeaderColor() {
        return listHeaderColor;
    }

    public int getListTextColor() {
        return listTextColor;
    }

    public int getSearchBackgroundColor() {
        return searchBackgroundColor;
    }

    public ButtonTheme getButtonTheme() {
        return buttonTheme;
    }

    /**
     * A null name looks up the "defaultInputTheme" key; a name not in the map returns null.
     */
    public InputTheme getInputThemeByName(String name) {
        final String inputThemeName = name == null ? "defaultInputTheme" : name;
        return inputThemes.get(inputThemeName);
    }

    public NavigationTheme getNavigationTheme() {
        return navigationTheme;
    }

    public BackgroundLabelTheme getBackgroundLabelTheme() {
		return backgroundLabelTheme;
	}

	public TextLabelTheme getTextLabelTheme() {
        return textLabelTheme;
    }

}
