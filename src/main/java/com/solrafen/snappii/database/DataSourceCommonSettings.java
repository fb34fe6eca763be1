/*
 * Holds a data source's common settings, filled by parse from the "common" JSON object; each key
 * is optional, and a missing one leaves the field's default of null, 0, GLOBAL or false.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The "common" settings of a data source.
 */
public class DataSourceCommonSettings {

    private String cacheMode;
    private int dataId;
    /**
     * GLOBAL by default, which DataSource.isRemote treats as remote.
     */
    private DataSource.Scope scope = DataSource.Scope.GLOBAL;
    private int timeZone;
    private boolean copyDataAtLocal;

    static DataSourceCommonSettings parse(JsonObject json) {
        DataSourceCommonSettings settings = new DataSourceCommonSettings();
        // cacheMode alone accepts an explicit JSON null, which leaves it null.
        if (json.has("cacheMode") && !json.get("cacheMode").isJsonNull()) {
            settings.cacheMode = json.get("cacheMode").getAsString();
        }
        if (json.has("dataId")) {
            settings.dataId = json.get("dataId").getAsInt();
        }
        if (json.has("scope")) {
            // Unrecognised scope strings become GLOBAL through Scope.fromValue.
            settings.scope = DataSource.Scope.fromValue(json.get("scope").getAsString());
        }
        if (json.has("timeZone")) {
            settings.timeZone = json.get("timeZone").getAsInt();
        }
        // Same rule as the DataField flags: "true" in any case or "1" sets it, while an absent
        // key, a JSON null or any other value leaves it false.
        JsonElement copy = json.get("copyDataAtLocal");
        settings.copyDataAtLocal = copy != null && !copy.isJsonNull()
                && ("true".equalsIgnoreCase(copy.getAsString()) || "1".equals(copy.getAsString()));
        return settings;
    }

    public String getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public DataSource.Scope getScope() {
        return scope;
    }

    public void setScope(DataSource.Scope scope) {
        this.scope = scope;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isCopyDataAtLocal() {
        return copyDataAtLocal;
    }
}
