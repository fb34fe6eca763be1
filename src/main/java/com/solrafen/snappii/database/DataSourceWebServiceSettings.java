/*
 * Builds a web-service datasource's settings from its JSON description. ParseFromJson sets a
 * command flag for each of the add, delete, select and update keys that is present and not JSON
 * null, copies oAuthMode when given, and, when a select command exists, collects its declared
 * request parameters into a map keyed by parameter name. The add, update and delete flags are
 * exposed through DataSourceActionsProvider, and anything absent from the JSON keeps its default.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Settings for Web Service datasource types. Extracts all data from received datasource json response.
 */
public class DataSourceWebServiceSettings implements DataSourceActionsProvider {
    /**
     * Each flag starts false and is turned on only by ParseFromJson or its setter.
     */
    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;

    /**
     * Kept when the JSON has no oAuthMode key or its value is JSON null.
     */
    private String oAuthMode = "none";

    /**
     * Stays null unless select carries requestParams with params, so null means "no parameter
     * block" while an empty param array gives an empty map.
     */
    private HashMap<String, WebServiceRequestParam> selectRequestParams = null;

    /**
     * One declared parameter of the select request: its name and whether it is required.
     */
    public static class WebServiceRequestParam {
        public String name;
        public boolean required;
    }

    /**
     * Only the presence of a key counts, not its content: "add": {} turns hasAddCommand on, while
     * a missing key or "add": null leaves it false.
     */
    public static DataSourceWebServiceSettings ParseFromJson(JsonObject jsonSettings) {
        DataSourceWebServiceSettings settings = new DataSourceWebServiceSettings();
        if (jsonSettings.get("add") != null && !jsonSettings.get("add").isJsonNull())
            settings.setHasAddCommand(true);

        if (jsonSettings.get("delete") != null && !jsonSettings.get("delete").isJsonNull())
            settings.setHasDeleteCommand(true);

        if (jsonSettings.get("select") != null && !jsonSettings.get("select").isJsonNull())
            settings.setHasSelectCommand(true);

        if (jsonSettings.get("update") != null && !jsonSettings.get("update").isJsonNull())
            settings.setHasUpdateCommand(true);

        if (jsonSettings.get("oAuthMode") != null && !jsonSettings.get("oAuthMode").isJsonNull()) {
            String oauthString = jsonSettings.get("oAuthMode").getAsString();
            settings.setoAuthMode(oauthString);
        }

        // The settings object is new, so this flag is true only if the select check above found a
        // non-null value. getAsJsonObject then needs that value to be a JSON object.
        if (settings.hasSelectCommand) {
            JsonObject selectEl = jsonSettings.get("select").getAsJsonObject();
            if (selectEl.has("requestParams")) {
                JsonObject paramsWrapper = selectEl.get("requestParams").getAsJsonObject();
                if (paramsWrapper.has("params")) {
                    settings.selectRequestParams = new HashMap<>();
                    // Expects the nesting select.requestParams.params.param, where param is an
                    // array of objects that each carry an "@name" string and an "@required"
                    // boolean.
                    JsonArray params = paramsWrapper.get("params").getAsJsonObject().get("param").getAsJsonArray();
                    for (int i = 0; i < params.size(); i++) {
                        JsonObject paramObject = params.get(i).getAsJsonObject();

                        WebServiceRequestParam requestParam = new WebServiceRequestParam();
                        requestParam.name = paramObject.get("@name").getAsString();
                        requestParam.required = paramObject.get("@required").getAsBoolean();

                        // Names are map keys, so a repeated name replaces the earlier entry.
                        settings.selectRequestParams.put(requestParam.name, requestParam);
                    }
                }
            }
        }

        return settings;
    }

    public void setHasSelectCommand(final boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }

    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    public void setHasAddCommand(final boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    public void setHasUpdateCommand(final boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    public void setHasDeleteCommand(final boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }

    public void setoAuthMode(final String oAuthMode) {
        this.oAuthMode = oAuthMode;
    }

    public String getoAuthMode() {
        return oAuthMode;
    }

    public HashMap<String, WebServiceRequestParam> getSelectRequestParams() {
        return selectRequestParams;
    }
}
