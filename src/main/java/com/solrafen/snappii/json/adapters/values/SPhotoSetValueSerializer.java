/*
 * Writes a photo set as an array of objects, each holding the photo's url and thumbnail path,
 * inside the object that SValueSerializer.write opens.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SPhotoSetValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the photos as "value": [{"url", "thumbnail"}].
 */
public class SPhotoSetValueSerializer extends SValueSerializer<SPhotoSetValue> {

    public SPhotoSetValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SPhotoSetValue value) throws IOException {
        // The array is always written, even as [] when the set has no photos; there is no isEmpty
        // shortcut here.
        out.name("value").beginArray();
        // Items are written in the order getData returns them, with null url or thumbnail written
        // as "".
        for (SPhotoSetValue.PhotoItem item : value.getData()) {
            out.beginObject();
            out.name("url").value(StringUtils.defaultString(item.getUrl()));
            out.name("thumbnail").value(StringUtils.defaultString(item.getThumbnail()));
            out.endObject();
        }
        out.endArray();
    }
}
