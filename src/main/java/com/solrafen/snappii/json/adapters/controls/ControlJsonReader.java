/*
 * Template for the control adapters. read parses the whole control into a JsonObject tree, creates
 * the instance through create(), fills the properties every control has and then calls readFields
 * for the subclass's own keys. Subclasses supply only create and readFields, and both use the
 * shared gson held here. write always throws.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.io.IOException;

/**
 * Reads a control the app definition describes as a json object: the properties every control has, then its own.
 * Controls are only read: the app definition is never written back.
 */
abstract class ControlJsonReader<T extends SnappiiButton> extends TypeAdapter<T> {

    protected final Gson gson;

    ControlJsonReader(Gson gson) {
        this.gson = gson;
    }

    protected abstract T create();

    protected abstract void readFields(JsonObject json, T control);

    @Override
    public T read(JsonReader in) throws IOException {
        // Parsing into a tree lets the keys be read in any order; a null token comes back as
        // JsonNull.
        JsonElement element = Streams.parse(in);
        if (element.isJsonNull()) {
            return null;
        }
        // Throws IllegalStateException when the value is neither null nor an object.
        JsonObject json = element.getAsJsonObject();
        T control = create();
        // Passed even when the key is missing, in which case the element is null.
        control.setControlIdFromJson(json.get("controlId"));
        if (json.has("frame")) {
            control.setFrame(gson.fromJson(json.get("frame"), SnappiiFrame.class));
        }
        if (json.has("pdfFrame")) {
            control.setPdfFrame(gson.fromJson(json.get("pdfFrame"), SnappiiFrame.class));
        }
        if (json.has("controlType")) {
            control.setControlTypeConfig(json.get("controlType").getAsString());
        }
        if (json.has("name")) {
            control.setName(json.get("name").getAsString());
        }
        if (json.has("title")) {
            control.setTitle(json.get("title").getAsString());
            // The title fills both the title and the label; readFields may change them afterwards.
            control.setLabel(json.get("title").getAsString());
        }
        if (json.has("imageUrl")) {
            control.setImageUrl(json.get("imageUrl").getAsString());
        }
        if (json.has("customFont")) {
            control.setCustomFontName(json.get("customFont").getAsString());
        }
        if (json.has("linkedLabelId")) {
            control.setLinkedControlId(json.get("linkedLabelId").getAsString());
        }
        if (json.has("isSharingEnabled")) {
            control.setSharingEnabled(getBoolean(json, "isSharingEnabled"));
        }
        // Runs last, so a subclass can override any common property set above.
        readFields(json, control);
        return control;
    }

    @Override
    public void write(JsonWriter out, T value) {
        throw new UnsupportedOperationException("Controls are read from the app definition, not written");
    }

    protected boolean getBoolean(JsonObject json, String name) {
        // Gson returns null for a missing element, and a json null also reads as null, so both
        // give false.
        Boolean value = gson.fromJson(json.get(name), Boolean.class);
        return value != null && value;
    }
}
