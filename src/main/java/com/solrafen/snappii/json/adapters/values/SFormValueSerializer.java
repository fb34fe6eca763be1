package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

/**
 * Writes a form (or a nested form) as "values": [every value of it, each by its own serializer].
 */
public class SFormValueSerializer extends SValueSerializer<SFormValue> {

    private final Gson gson;

    public SFormValueSerializer(UniversalForm formControl, Gson gson) {
        super(formControl);
        this.gson = gson;
    }

    @Override
    protected void writeValue(JsonWriter out, SFormValue value) throws IOException {
        out.name("values");
        writeValues(gson, out, value.getValues());
    }

    @SuppressWarnings("unchecked")
    static void writeValues(Gson gson, JsonWriter out, Iterable<? extends SValue> values) throws IOException {
        out.beginArray();
        for (SValue value : values) {
            if (value != null) {
                ((TypeAdapter<SValue>) gson.getAdapter(value.getClass())).write(out, value);
            }
        }
        out.endArray();
    }
}
