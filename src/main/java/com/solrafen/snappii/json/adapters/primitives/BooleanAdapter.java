/*
 * Converts Boolean to and from JSON, always writing a plain true/false or null but accepting
 * booleans, numbers and strings on read, with strings handled by the shared parse helper.
 */
package com.solrafen.snappii.json.adapters.primitives;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads booleans written as true/false, as numbers (0 is false) or as strings ("1", "true", "yes").
 */
public class BooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.booleanValue());
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any non-zero number is true: 0.5 and -3 read as true, 0 and 0.0 read as false.
                return in.nextDouble() != 0;
            case STRING:
                return parse(in.nextString());
            default:
                // Arrays and objects are not skipped but fail with IllegalStateException.
                throw new IllegalStateException("Expected a boolean but was " + token);
        }
    }

    /**
     * Trims before comparing, so " Yes " and "TRUE" are true.
     */
    static boolean parse(String value) {
        String text = value.trim();
        if ("true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
            return true;
        }
        // Numeric strings follow the number rule ("1" and "2.5" are true, "0" is false); any other
        // text, "no" and "false" included, falls to the catch and reads as false.
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
