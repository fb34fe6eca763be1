/*
 * Holds one PDF form field: its page and box, value, type, choice options and extra string values.
 * fromJson builds a field from a JSON object, and toJson writes it back in one of two shapes,
 * chosen by forUserFields. The copy constructor duplicates a field, and clear and reset rewrite
 * the value according to the field's type and default value.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class PdfField implements Serializable {

    private static final long serialVersionUID = -9085024575032293240L;

    public static final String ADDITIONAL_VALUE_MAP_IMAGE = "map_image";
    public static final String ADDITIONAL_VALUE_LOCATION = "location";

    public int page;
    public int left, top, width, height;

    public int fieldId;

    public String value;
    public String enableValue;
    public String disableValue;

    public boolean isChanged;
    public FieldType itemType;
    public boolean isUserField;
    public boolean isInEditMode;
    public boolean canEditPositionAndSize;
    /**
     * Null means the JSON gave no multiline flag, and toJson then leaves the key out.
     */
    public Boolean isMultiline = null;
    /**
     * Minus one means no length limit was read from JSON.
     */
    public int maxLength = -1;
    public String name;
    public String defaultValue;
    public List<Option> options;
    /**
     * Null means no font size was given, and toJson then leaves the key out.
     */
    public Integer fontSize = null;
    public boolean isValid = true;
    public Map<String, String> additionalValues;

    public PdfField() {
    }

    public PdfField(PdfField field) {
        this.page = field.page;

        this.left = field.left;
        this.top = field.top;
        this.width = field.width;
        this.height = field.height;

        this.fieldId = field.fieldId;

        this.value = field.value;
        this.enableValue = field.enableValue;
        this.disableValue = field.disableValue;
        // The map is copied by reference, so both fields share one map and an edit through one
        // shows in the other.
        this.additionalValues = field.additionalValues;

        this.itemType = field.itemType;
        this.isUserField = field.isUserField;
        this.isInEditMode = field.isInEditMode;
        this.canEditPositionAndSize = field.canEditPositionAndSize;

        this.isMultiline = field.isMultiline;
        this.maxLength = field.maxLength;

        this.name = field.name;
        this.defaultValue = field.defaultValue;

        this.isChanged = field.isChanged;

        // Each Option is copied on its own, so editing a copy's option titles or values leaves the
        // source unchanged.
        if (field.options != null) {
            options = new ArrayList<>();
            for (Option option : field.options) {
                options.add(new Option(option));
            }
        }
        this.fontSize = field.fontSize;
        this.isValid = field.isValid;
    }

    public static PdfField fromJson(String json) {
        // Parsing happens outside the try block below, so malformed JSON or JSON that is not an
        // object throws here instead of returning null.
        JsonObject jObject = new JsonParser().parse(json).getAsJsonObject();
        return fromJson(jObject);
    }

    public static PdfField fromJson(JsonObject jObject) {
        // The keys fieldId, type, left, top, width, height, isUserField, isInEditMode and canEdit
        // are required; if any is missing, its get returns null, the call on it throws, and the
        // catch logs the error and returns null.
        try {
            PdfField field = new PdfField();

            field.fieldId = jObject.get("fieldId").getAsInt();

            // A missing subtype is passed as an empty string.
            field.itemType = FieldType.fromString(jObject.get("type").getAsString(),
                    jObject.has("subtype") ? jObject.get("subtype").getAsString() : "");

            field.left = jObject.get("left").getAsInt();
            field.top = jObject.get("top").getAsInt();
            field.width = jObject.get("width").getAsInt();
            field.height = jObject.get("height").getAsInt();
            if (jObject.has("page")) {
                field.page = jObject.get("page").getAsInt();
            }
            field.value = jObject.has("value") ? jObject.get("value").getAsString() : null;

            field.isUserField = jObject.get("isUserField").getAsBoolean();
            field.isInEditMode = jObject.get("isInEditMode").getAsBoolean();
            field.canEditPositionAndSize = jObject.get("canEdit").getAsBoolean();

            if (jObject.has("isMultiline")) {
                field.isMultiline = jObject.get("isMultiline").getAsBoolean();
            }

            if (jObject.has("maxLength")) {
                field.maxLength = jObject.get("maxLength").getAsInt();
            }

            if (jObject.has("fontSize")) {
                // The size is read as a double and truncated, so 12.7 becomes 12.
                field.fontSize = (int) jObject.get("fontSize").getAsDouble();
            }

            if (jObject.has("options")) {
                field.options = new ArrayList<>();
                // An options key whose value is not an array still leaves an empty list, and
                // missing titles or values become empty strings.
                if (jObject.get("options").isJsonArray()) {
                    JsonArray options = jObject.get("options").getAsJsonArray();
                    for (int i = 0; i < options.size(); i++) {
                        JsonObject optionsObject = options.get(i).getAsJsonObject();
                        String title = optionsObject.has("title") ? optionsObject.get("title").getAsString() : "";
                        String value = optionsObject.has("value") ? optionsObject.get("value").getAsString() : "";
                        Option option = new Option(title, value);
                        field.options.add(option);
                    }
                }

            }

            if (jObject.has("name")) {
                field.name = jObject.get("name").getAsString();
            }

            // If enableValue is present, disableValue must be present too; otherwise the parse
            // fails and returns null.
            if (jObject.has("enableValue")) {
                field.enableValue = jObject.get("enableValue").getAsString();
                field.disableValue = jObject.get("disableValue").getAsString();
            }

            if (jObject.has("isValid")) {
                field.isValid = jObject.get("isValid").getAsBoolean();
            }

            if (jObject.has("defaultValue")) {
                field.defaultValue = jObject.get("defaultValue").getAsString();
            }

            if (jObject.has("isChanged")) {
                field.isChanged = jObject.get("isChanged").getAsBoolean();
            }

            if (jObject.has("additionalValues")) {
                if (field.additionalValues == null) {
                    field.additionalValues = new HashMap<>();
                } else {
                    field.additionalValues.clear();
                }
                JsonObject additionalValues = jObject.getAsJsonObject("additionalValues");
                for (Map.Entry<String, JsonElement> entry : additionalValues.entrySet()) {
                    String key = entry.getKey();
                    // Each entry must be a JSON primitive, because getAsString throws on an object
                    // or array and that fails the whole parse.
                    String value = entry.getValue().getAsString();
                    field.additionalValues.put(key, value);
                }
            }

            return field;
        } catch (Exception e) {
            Timber.e(e, "Error while parsing " + jObject + ". " + e.getMessage());
        }
        return null;
    }

    /**
     * With forUserFields true, the output adds fieldId, defaultValue and isChanged, always writes
     * subtype and writes isUserField; otherwise it writes predefined as the negation of
     * isUserField and writes subtype only when it is not blank. For example, a predefined field
     * with subtype "" gives predefined true and no subtype key.
     */
    public JsonElement toJson(boolean forUserFields) {
        JsonObject jObject = new JsonObject();

        if (forUserFields) {
            jObject.addProperty("isUserField", isUserField);
        } else {
            jObject.addProperty("predefined", !isUserField);
        }

        // Gson writes a null value as JSON null instead of leaving the key out.
        jObject.addProperty("value", value);

        // itemType must be set; a null type throws here.
        jObject.addProperty("type", itemType.value);
        if (forUserFields || StringUtils.isNotBlank(itemType.subtype)) {
            jObject.addProperty("subtype", itemType.subtype);
        }

        if (forUserFields) {
            jObject.addProperty("fieldId", fieldId);
            jObject.addProperty("defaultValue", defaultValue);
            jObject.addProperty("isChanged", isChanged);
        }

        jObject.addProperty("page", page);

        jObject.addProperty("left", left);
        jObject.addProperty("top", top);
        jObject.addProperty("width", width);
        jObject.addProperty("height", height);

        if (StringUtils.isNotBlank(name)) {
            jObject.addProperty("name", name);
        }

        if (StringUtils.isNotBlank(enableValue)) {
            jObject.addProperty("enableValue", enableValue);
        }

        if (fontSize != null) {
            jObject.addProperty("fontSize", fontSize);
        }

        if (isMultiline != null) {
            // The key name depends on the output shape: isMultiline for user fields, multiline
            // otherwise.
            jObject.addProperty((forUserFields ? "isMultiline" : "multiline"), isMultiline);
        }

        if (options != null) {
            JsonArray array = new JsonArray();
            for (Option option : options) {
                JsonObject objOpt = new JsonObject();
                objOpt.addProperty("title", option.title);
                objOpt.addProperty("value", option.value);
                array.add(objOpt);
            }
            jObject.add("options", array);
        }

        return jObject;
    }

    public JsonElement toJson() {
        return toJson(false);
    }


    /**
     * Checkboxes and radios fall back to their disabled value, and other fields become empty.
     * isChanged is true only when a non-blank default exists, because the cleared value then
     * differs from it: with defaultValue "Yes", clear leaves value "" and isChanged true.
     */
    public void clear() {
        if (itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO) {
            this.value = this.disableValue;
        } else {
            this.value = "";
        }
        this.isChanged = StringUtils.isNotBlank(defaultValue);
    }

    /**
     * Brings the value back to its default and marks the field unchanged; without a non-blank
     * default it empties the value the same way clear does. With defaultValue "Yes", reset sets
     * value "Yes" and isChanged false.
     */
    public void reset() {
        isChanged = false;
        if(StringUtils.isNotBlank(defaultValue)) {
            this.value = defaultValue;
        } else if (itemType == FieldType.CHECKBOX || itemType == FieldType.RADIO) {
            this.value = this.disableValue;
        } else {
            this.value = "";
        }
    }
}
