/*
 * Writes a table value as an array with one {"row": ...} object per row, in row order. Each row's
 * non-empty cell values are passed to SFormValueSerializer.writeValues with the Gson given at
 * construction.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a table as "values": [{"row": [the row's non empty values]}].
 */
public class STableInputValueSerializer<V extends STableValueBase> extends SValueSerializer<V> {

    /**
     * Passed on to SFormValueSerializer.writeValues so cell values are written with that Gson's
     * adapters.
     */
    private final Gson gson;

    public STableInputValueSerializer(UniversalForm formControl, Gson gson) {
        super(formControl);
        this.gson = gson;
    }

    @Override
    protected void writeValue(JsonWriter out, V value) throws IOException {
        // This key is "values", not the "value" the other serializers write.
        out.name("values").beginArray();
        for (SFormValue row : value.getRows()) {
            List<SValue> rowValues = new ArrayList<>();
            for (SValue rowValue : row.getValues()) {
                // Empty cells are dropped, but the row itself is not: a row whose cells are all
                // empty still writes a row object, with an empty list handed on.
                if (!rowValue.isEmpty()) {
                    rowValues.add(rowValue);
                }
            }
            out.beginObject();
            out.name("row");
            SFormValueSerializer.writeValues(gson, out, rowValues);
            out.endObject();
        }
        out.endArray();
    }
}
