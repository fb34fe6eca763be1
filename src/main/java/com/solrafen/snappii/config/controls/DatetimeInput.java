/*
 * Describes a date/time form field that is set up from a JSON object. The two-argument constructor
 * passes the JSON to the parent class, then reads the optional "format", "default" and
 * "inputTheme" keys into this object. Keys missing from the JSON leave their fields at the
 * starting values, so the format stays DATETIME and the field id stays FieldId.EMPTY until a
 * setter changes them.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValueByFormula;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValueByFormula {

    /**
     * Format used when the JSON has no "format" key.
     */
    private DataType format = DataType.DATETIME;
    private FieldId fieldId = FieldId.EMPTY;
    private String defaultValue;
    private String placeHolder = "";
    private Calendar curDateTime;
    private String inputThemeName;

    public DatetimeInput() {
    }

    public DatetimeInput(SnappiiButton base, JsonObject json) {
        // The parent constructor runs first and parses its own keys before parseFromJson reads the
        // keys below.
        super(base, json);
        curDateTime = Calendar.getInstance();
        parseFromJson(json);
    }

    private void parseFromJson(JsonObject json) {
        if (json.get("format") != null) {
            JsonElement formatTag = json.get("format");
            setFormat(DataType.resolveType(formatTag.getAsString()));
        }
        // "default" may be a single value or an array. For an array, the first entry that is not
        // blank wins, so ["", " ", "today"] gives "today", and an array with no such entry leaves
        // defaultValue null. A plain value is stored as is, even when blank.
        if (json.get("default") != null) {
            JsonElement defaultElement = json.get("default");
            if (defaultElement.isJsonArray()) {
                for (JsonElement v : defaultElement.getAsJsonArray()) {
                    String defaultTxt = v.getAsString();
                    if (StringUtils.isNotBlank(defaultTxt)) {
                        setDefaultValue(defaultTxt);
                        break;
                    }
                }
            } else {
                setDefaultValue(defaultElement.getAsString());
            }
        }
        // The theme is kept only as a name and stays null when the key is absent.
        if (json.has("inputTheme")) {
            inputThemeName = json.get("inputTheme").getAsString();
        }
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType type) {
        format = type;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
