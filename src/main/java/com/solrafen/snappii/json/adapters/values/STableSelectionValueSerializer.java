package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.STableSelectionValue;

import java.io.IOException;

/**
 * Writes the chosen rows as a table does; a selection made by a condition also writes it as "whereClause".
 */
public class STableSelectionValueSerializer extends STableInputValueSerializer<STableSelectionValue> {

    public STableSelectionValueSerializer(UniversalForm formControl, Gson gson) {
        super(formControl, gson);
    }

    @Override
    protected void writeValue(JsonWriter out, STableSelectionValue value) throws IOException {
        super.writeValue(out, value);
        if (value.isHasCondition() && value.getWhereClouse() != null) {
            out.name("whereClause").value(value.getWhereClouse());
        }
    }
}
