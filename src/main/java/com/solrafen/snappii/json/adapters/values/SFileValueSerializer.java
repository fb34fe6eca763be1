/*
 * Writes an uploaded file's path under "value", inside the object that SValueSerializer.write
 * opens.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFileValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the url of the (uploaded) file as "value".
 */
public class SFileValueSerializer extends SValueSerializer<SFileValue> {

    public SFileValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SFileValue value) throws IOException {
        // Empty values and null paths both write "", so "value" is never JSON null.
        out.name("value").value(value.isEmpty() ? "" : StringUtils.defaultString(value.getPath()));
    }
}
