/*
 * Converts NavigationTheme to and from a JSON object with one colour entry for each of six named
 * slots. Both directions go through the adapter Gson has for Color, so the colour format is set by
 * that adapter. The theme holds colours as ints; they are wrapped in Color to write and unwrapped
 * after reading.
 */
package com.solrafen.snappii.json.adapters.themes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.config.themes.common.Color;

import java.io.IOException;

/**
 * Reads the side navigation's colours, each a colour object (see {@link ColorTypeAdapter}).
 */
public class NavigationThemeTypeAdapter extends TypeAdapter<NavigationTheme> {

    /**
     * Looked up once from the Gson passed in, so the Color adapter must already be registered on
     * that Gson when this adapter is built.
     */
    private final TypeAdapter<Color> colorAdapter;

    /**
     * Taking the Gson lets the Color format come from whatever adapter that Gson holds.
     */
    public NavigationThemeTypeAdapter(Gson gson) {
        colorAdapter = gson.getAdapter(Color.class);
    }

    @Override
    public void write(JsonWriter out, NavigationTheme value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // out.name returns the same writer, so each colour value is written right after its key;
        // all six keys are always written.
        colorAdapter.write(out.name("backgroundColor"), new Color(value.getBackgroundColor()));
        colorAdapter.write(out.name("foregroundColor"), new Color(value.getForegroundColor()));
        colorAdapter.write(out.name("selectBackgroundColor"), new Color(value.getSelectBackgroundColor()));
        colorAdapter.write(out.name("selectForegroundColor"), new Color(value.getSelectForegroundColor()));
        colorAdapter.write(out.name("dividerColor"), new Color(value.getDividerColor()));
        colorAdapter.write(out.name("headerColor"), new Color(value.getHeaderColor()));
        out.endObject();
    }

    @Override
    public NavigationTheme read(JsonReader in) throws IOException {
        // A JSON null gives no theme at all rather than an empty one.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Keys missing from the JSON leave their setters uncalled, so those colours keep whatever
        // a new NavigationTheme starts with.
        NavigationTheme theme = new NavigationTheme();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "backgroundColor":
                    theme.setBackgroundColor(readColor(in));
                    break;
                case "foregroundColor":
                    theme.setForegroundColor(readColor(in));
                    break;
                case "selectBackgroundColor":
                    theme.setSelectBackgroundColor(readColor(in));
                    break;
                case "selectForegroundColor":
                    theme.setSelectForegroundColor(readColor(in));
                    break;
                case "dividerColor":
                    theme.setDividerColor(readColor(in));
                    break;
                case "headerColor":
                    theme.setHeaderColor(readColor(in));
                    break;
                // Unknown keys are skipped whole, so extra fields do not break reading.
                default:
                    in.skipValue();
            }
        }
        in.endObject();
        return theme;
    }

    /**
     * A colour given as JSON null becomes 0, that is fully transparent black, since the setters
     * take a plain int.
     */
    private int readColor(JsonReader in) throws IOException {
        Color color = colorAdapter.read(in);
        return color != null ? color.getValue() : 0;
    }
}
