/*
 * Writes a scanned code's text and image path under "value" and "image", inside the object that
 * SValueSerializer.write opens.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SCodeValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the scanned code's data as "value" and its image as "image".
 */
public class SCodeValueSerializer extends SValueSerializer<SCodeValue> {

    public SCodeValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SCodeValue value) throws IOException {
        // An empty value writes "" for both fields, and a null text or path also becomes "", so
        // both keys are always present as strings.
        out.name("value").value(value.isEmpty() ? "" : StringUtils.defaultString(value.getTextValue()));
        out.name("image").value(value.isEmpty() ? "" : StringUtils.defaultString(value.getPath()));
    }
}
