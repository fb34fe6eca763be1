/*
 * Serializes one relationship between data sources into a flat JSON object. DataSourceTypeAdapter
 * writes one such object per entry of a source's relationships list.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.database.relationship.Relationship;

import java.io.IOException;

class RelationshipTypeAdapter extends TypeAdapter<Relationship> {
    @Override
    public void write(JsonWriter out, Relationship value) throws IOException {
        out.beginObject();
        out.name("id").value(value.getId());
        // The type is written by its enum constant name.
        out.name("type").value(value.getType().name());
        out.name("name").value(value.getName());
        // Parent values are written under "current" keys and child values under "related" keys, so
        // the JSON names differ from the getter names.
        out.name("currentDsId").value(value.getParentDataSourceId());
        out.name("currentIdField").value(value.getParentIdField());
        out.name("currentLabelField").value(value.getParentLabelField());
        out.name("relatedDsId").value(value.getChildDataSourceId());
        out.name("relatedIdField").value(value.getChildIdField());
        out.name("relatedLabelField").value(value.getChildLabelField());
        out.name("junctionTableId").value(value.getJunctionTableId());
        out.endObject();
    }

    @Override
    public Relationship read(JsonReader in) throws IOException {
        return null;
    }
}
