/*
 * Writes a location input's value as a nested object of address, coordinates and map image path.
 * It looks up the value's control to decide whether the map image path is included.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SLocationValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a location as "value": {"address", "latitude", "longitude", "mapImage"} (the map image when the input
 * includes it).
 */
public class SLocationValueSerializer extends SValueSerializer<SLocationValue> {

    public SLocationValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SLocationValue value) throws IOException {
        // An empty location writes a plain "" in place of the object, so readers must accept both
        // shapes.
        if (value.isEmpty()) {
            out.name("value").value("");
            return;
        }
        Control control = findControl(value.getControlId());
        // No control, or a control that is not a LocationInput, counts as false, since instanceof
        // is false for null.
        boolean includeMapImage = control instanceof LocationInput && ((LocationInput) control).isIncludeMapImage();
        out.name("value").beginObject();
        out.name("address").value(StringUtils.defaultString(value.getDescription()));
        // Coordinates are written as strings via String.valueOf, so 51.5 goes out as "51.5", not
        // as a JSON number.
        out.name("latitude").value(String.valueOf(value.getLatitude()));
        out.name("longitude").value(String.valueOf(value.getLongitude()));
        out.name("mapImage").value(includeMapImage ? StringUtils.defaultString(value.getPath()) : "");
        out.endObject();
    }
}
