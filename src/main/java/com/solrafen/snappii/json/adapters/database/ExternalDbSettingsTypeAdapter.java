/*
 * Writes external-database settings as an object whose query array has one entry for each command
 * flag that is set.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.DataSourceExternalDbSettings;

import java.io.IOException;

/**
 * Converts ExternalDbSettings to a JSON object with a "query" array:
 * [
 *  {"@command":"select"},
 *  {"@command":"add"},
 *  {"@command":"update"},
 *  {"@command":"delete"}
 * ]
 */
class ExternalDbSettingsTypeAdapter extends TypeAdapter<DataSourceExternalDbSettings> {
    @Override
    public void write(JsonWriter out, DataSourceExternalDbSettings value) throws IOException {
        out.beginObject();
        // The array is written even when no flag is set, giving "query": [].
        out.name("query").beginArray();
        // Entries follow a fixed order of select, add, update, delete. For example, with only the
        // select and delete flags set, the array holds two entries, select first and delete
        // second.
        if (value.isHasSelectCommand()) {
            out.beginObject();
            out.name("@command").value("select");
            out.endObject();
        }
        if (value.isHasAddCommand()) {
            out.beginObject();
            out.name("@command").value("add");
            out.endObject();
        }
        if (value.isHasUpdateCommand()) {
            out.beginObject();
            out.name("@command").value("update");
            out.endObject();
        }
        if (value.isHasDeleteCommand()) {
            out.beginObject();
            out.name("@command").value("delete");
            out.endObject();
        }
        out.endArray();
        out.endObject();
    }

    @Override
    public DataSourceExternalDbSettings read(JsonReader in) throws IOException {
        return null;
    }
}
