/*
 * Converts Color to and from JSON, always writing an object of alpha, red, green and blue split
 * out of the colour's packed ARGB int. On read it accepts that object or a bare number, and packs
 * the parts back into an int for a new Color.
 */
package com.solrafen.snappii.json.adapters.themes;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.themes.common.Color;

import java.io.IOException;

/**
 * Reads a colour written as {"red", "green", "blue" (0-255), "alpha" (0-1)}, or as an ARGB number.
 */
public class ColorTypeAdapter extends TypeAdapter<Color> {

    @Override
    public void write(JsonWriter out, Color value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // The int is taken as ARGB: alpha in the top byte, then red, green and blue.
        int argb = value.getValue();
        out.beginObject();
        // Alpha is written as a fraction of 255, so a top byte of 0xFF writes 1.0, while the three
        // channels stay integers from 0 to 255.
        out.name("alpha").value(((argb >>> 24) & 0xff) / 255.0);
        out.name("red").value((argb >> 16) & 0xff);
        out.name("green").value((argb >> 8) & 0xff);
        out.name("blue").value(argb & 0xff);
        out.endObject();
    }

    @Override
    public Color read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            // A bare number keeps only its low 32 bits, so 4294901760 (0xFFFF0000) becomes the int
            // -65536, opaque red.
            return new Color((int) in.nextLong());
        }
        // Keys left out of the object default to opaque black; unknown keys are skipped.
        double alpha = 1;
        int red = 0;
        int green = 0;
        int blue = 0;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "alpha":
                    alpha = in.nextDouble();
                    break;
                case "red":
                    red = in.nextInt();
                    break;
                case "green":
                    green = in.nextInt();
                    break;
                case "blue":
                    blue = in.nextInt();
                    break;
                default:
                    in.skipValue();
            }
        }
        in.endObject();
        // Alpha is scaled and floored before it is shifted: 1 gives 255, 0.5 gives floor(127.5) =
        // 127, that is 0x7F in the top byte.
        return new Color(((int) Math.floor(255 * alpha) << 24) | (red << 16) | (green << 8) | blue);
    }
}
