package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SVideoValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the url of the (uploaded) video as "value" and of its thumbnail as "thumbnail".
 */
public class SVideoValueSerializer extends SValueSerializer<SVideoValue> {

    public SVideoValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SVideoValue value) throws IOException {
        out.name("value").value(value.isEmpty() ? "" : StringUtils.defaultString(value.getPath()));
        out.name("thumbnail").value(value.isEmpty() ? "" : StringUtils.defaultString(value.getThumbnail()));
    }
}
