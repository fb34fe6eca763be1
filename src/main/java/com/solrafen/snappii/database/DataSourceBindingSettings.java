/*
 * Holds one category binding entry, read from JSON by parse and afterwards only read through
 * getters.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonObject;

/**
 * A category binding of a data source ("categoryBinding" settings).
 */
public class DataSourceBindingSettings {

    private int childDsId;
    private String childIdField;
    private String idField;
    private String labelField;

    /**
     * All four keys are required: a missing one makes json.get return null and the next getAs call
     * throw, and DataSource.parceFromJson does not catch it, so one bad entry aborts the whole
     * data source parse.
     */
    static DataSourceBindingSettings parse(JsonObject json) {
        DataSourceBindingSettings settings = new DataSourceBindingSettings();
        settings.childDsId = json.get("childDsId").getAsInt();
        settings.childIdField = json.get("childIdField").getAsString();
        settings.idField = json.get("idField").getAsString();
        settings.labelField = json.get("labelField").getAsString();
        return settings;
    }

    public int getChildDsId() {
        return childDsId;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public String getIdField() {
        return idField;
    }

    public String getLabelField() {
        return labelField;
    }
}
