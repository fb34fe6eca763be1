/*
 * Writes a submitted boolean input as the text the input assigns to its checked or unchecked
 * state. The controlId and name around it come from SValueSerializer.write.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SBooleanValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the yes or the no value of the boolean input.
 */
public class SBooleanValueSerializer extends SValueSerializer<SBooleanValue> {

    public SBooleanValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SBooleanValue value) throws IOException {
        // The value is the configured yes or no text, not a JSON boolean; a null text is written
        // as "".
        String text = value.isChecked() ? value.getYesValue() : value.getNoValue();
        out.name("value").value(StringUtils.defaultString(text));
    }
}
