/*
 * Writes one data field as a JSON object holding its type, id and name plus its category,
 * primary-key, searchable, sortable and hidden flags. DataSourceTypeAdapter emits one such object
 * per entry of a source's field map.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.DataField;

import java.io.IOException;

class DataFieldTypeAdapter extends TypeAdapter<DataField> {
    @Override
    public void write(JsonWriter out, DataField value) throws IOException {
        out.beginObject();
        // Keys are capitalised except isHidden and are set here by hand, so they do not follow the
        // getter names.
        out.name("CategoryField").value(value.isCategoryField());
        out.name("FieldType").value(value.getFieldType());
        out.name("Id").value(value.getId());
        out.name("Name").value(value.getName());
        out.name("PrimaryKey").value(value.isPrimaryKey());
        out.name("Searchable").value(value.isSearchable());
        out.name("Sortable").value(value.isSortable());
        out.name("isHidden").value(value.isHidden());
        out.endObject();
    }

    @Override
    public DataField read(JsonReader in) throws IOException {
        return null;
    }
}
