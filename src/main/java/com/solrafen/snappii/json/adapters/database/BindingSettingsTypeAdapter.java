/*
 * Writes a data source's category binding settings as one flat JSON object with four values: the
 * child data source id, the child's id field, and this source's id and label fields.
 * DataSourceTypeAdapter writes one such object per binding.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.DataSourceBindingSettings;

import java.io.IOException;

class BindingSettingsTypeAdapter extends TypeAdapter<DataSourceBindingSettings> {

    @Override
    public void write(JsonWriter out, DataSourceBindingSettings value) throws IOException {
        out.beginObject();
        out.name("childDsId").value(value.getChildDsId());
        out.name("childIdField").value(value.getChildIdField());
        out.name("idField").value(value.getIdField());
        out.name("labelField").value(value.getLabelField());
        out.endObject();
    }

    @Override
    public DataSourceBindingSettings read(JsonReader in) throws IOException {
        return null;
    }
}
