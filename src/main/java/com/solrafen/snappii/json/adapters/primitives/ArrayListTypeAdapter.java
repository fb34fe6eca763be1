/*
 * Converts lists to and from JSON arrays, handing each element to the element adapter given at
 * construction. On read, JSON null gives null, an array gives a new ArrayList in array order, and
 * any other value gives an empty list.
 */
package com.solrafen.snappii.json.adapters.primitives;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list; an empty list may come as anything else than an array (e.g. {} or ""), which reads as empty.
 */
public class ArrayListTypeAdapter<E> extends TypeAdapter<List<E>> {

    /**
     * Writes and reads single elements; null elements are passed to it unchanged, so it decides
     * how they appear.
     */
    private final TypeAdapter<E> valueAdapter;

    public ArrayListTypeAdapter(TypeAdapter<E> valueAdapter) {
        this.valueAdapter = valueAdapter;
    }

    @Override
    public void write(JsonWriter out, List<E> value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (E item : value) {
            valueAdapter.write(out, item);
        }
        out.endArray();
    }

    @Override
    public List<E> read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        List<E> result = new ArrayList<>();
        // skipValue consumes the whole unexpected value, such as {} or "" or 5, so the reader ends
        // up after it and the caller still gets an empty list rather than null.
        if (token != JsonToken.BEGIN_ARRAY) {
            in.skipValue();
            return result;
        }
        in.beginArray();
        while (in.hasNext()) {
            result.add(valueAdapter.read(in));
        }
        in.endArray();
        return result;
    }
}
