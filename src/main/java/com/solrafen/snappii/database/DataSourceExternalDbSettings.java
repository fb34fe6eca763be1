/*
 * Reads a settings JSON object and records which of four command kinds (select, add, update,
 * delete) appear under its "query" key, exposing them as boolean flags. parse builds a fresh
 * instance and walks "query" whether it holds an array of command objects or a single object. For
 * each one, checkCommand reads "@command" and sets the matching flag through the setters. Flags
 * start false and parsing only ever turns them on.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Gets and allows to set requested types of commands from external db data source settings json object.
 */
public class DataSourceExternalDbSettings implements DataSourceActionsProvider {

    public static DataSourceExternalDbSettings parse(final JsonObject jsonSettings) {
        DataSourceExternalDbSettings settings = new DataSourceExternalDbSettings();
        JsonElement queryEl = jsonSettings.get("query");
        // If "query" is neither an array nor an object, such as a plain string, no flags are set
        // and all stay false.
        if (queryEl.isJsonArray()) {
            // A command repeated in the array just sets the same flag again, so duplicates have no
            // extra effect.
            for (JsonElement el : queryEl.getAsJsonArray()) {
                checkCommand(settings, el.getAsJsonObject());
            }
        } else if (queryEl.isJsonObject()) {
            checkCommand(settings, queryEl.getAsJsonObject());
        }
        return settings;
    }

    private static void checkCommand(final DataSourceExternalDbSettings settings, final JsonObject commandEl) {
        String command = commandEl.get("@command").getAsString();
        // Matching is case-sensitive, and names outside the four known ones are ignored, so
        // "Select" sets nothing.
        if ("select".equals(command))
            settings.setHasSelectCommand(true);
        else if ("add".equals(command))
            settings.setHasAddCommand(true);
        else if ("update".equals(command))
            settings.setHasUpdateCommand(true);
        else if ("delete".equals(command))
            settings.setHasDeleteCommand(true);
    }

    public void setHasSelectCommand(final boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }

    public void setHasAddCommand(final boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }

    public void setHasUpdateCommand(final boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }

    public void setHasDeleteCommand(final boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }

    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }

    /**
     * These defaults mean any command absent from the settings reads as false.
     */
    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;
}
