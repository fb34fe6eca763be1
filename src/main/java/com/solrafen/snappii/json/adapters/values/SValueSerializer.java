package com.solrafen.snappii.json.adapters.values;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a value of a submitted form: {"controlId", "name" (the control's name, when it has one), "value"}.
 * Subclasses write their own "value" (and more fields). Submitted values are only written, never read back.
 */
public class SValueSerializer<V extends SValue> extends TypeAdapter<V> {

    private final UniversalForm formControl;

    public SValueSerializer(UniversalForm formControl) {
        this.formControl = formControl;
    }

    @Override
    public void write(JsonWriter out, V value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("controlId").value(value.getControlId());
        Control control = findControl(value.getControlId());
        if (control != null && StringUtils.isNotEmpty(control.getName())) {
            out.name("name").value(control.getName());
        }
        writeValue(out, value);
        out.endObject();
    }

    protected void writeValue(JsonWriter out, V value) throws IOException {
        out.name("value").value(StringUtils.defaultString(value.getTextValue()));
    }

    /**
     * @return the control of the submitted form (or of a table in it) the value belongs to, or null
     */
    protected Control findControl(String controlId) {
        if (controlId == null) {
            return null;
        }
        Control control = formControl != null ? formControl.getControlByControlId(controlId) : null;
        if (control == null) {
            Config config = SnappiiApplication.getConfig();
            control = config != null ? config.<Control>getControlById(controlId) : null;
        }
        return control;
    }

    @Override
    public V read(JsonReader in) {
        throw new UnsupportedOperationException("Submitted values are not read back");
    }
}
