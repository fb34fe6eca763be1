/*
 * Serializes the shared settings of a data source into one JSON object holding the cache mode,
 * data id, scope, time zone and the local-copy flag.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.DataSourceCommonSettings;

import java.io.IOException;

class CommonSettingsTypeAdapter extends TypeAdapter<DataSourceCommonSettings> {
    @Override
    public void write(JsonWriter out, DataSourceCommonSettings value) throws IOException {
        out.beginObject();
        out.name("cacheMode").value(value.getCacheMode());
        out.name("dataId").value(value.getDataId());
        // The scope is written by its enum constant name, so renaming a constant changes the JSON
        // output.
        out.name("scope").value(value.getScope().name());
        out.name("timeZone").value(value.getTimeZone());
        out.name("copyDataAtLocal").value(value.isCopyDataAtLocal());
        out.endObject();
    }

    @Override
    public DataSourceCommonSettings read(JsonReader in) throws IOException {
        return null;
    }
}
