/*
 * Holds a reference to a data field, either as one id or as a set of ids keyed by data source. The
 * set is parsed from a JSON array of objects with dsId and fieldId. Angle brackets are stripped
 * from every id. A blank id, or the marker "_dontuse_" that is also the default, counts as
 * unusable. getId(dataSourceId) picks the id for a given source and falls back to the single or
 * first id.
 */
package com.solrafen.snappii.config;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DataField;

import org.apache.commons.lang3.StringUtils;

public class FieldId {
    /**
     * Shared instance that keeps the default marker id, so isDontUse is true for it.
     */
    public static final FieldId EMPTY = new FieldId();

    private String fieldId = "_dontuse_";
    private SparseArray<String> fieldIds;
    private boolean isMultiId = false;

    public static FieldId parseFromJson(JsonElement jsonObject, String tag) {
        JsonElement je = jsonObject.getAsJsonObject().get(tag);
        return parseFromJson(je);
    }

    public static FieldId parseFromJson(JsonElement jsonElement) {
        FieldId result = new FieldId();
        if (jsonElement.isJsonArray()) {
            parseMultiId(result, jsonElement.getAsJsonArray());
        } else {
            parseSingleId(result, jsonElement.getAsString());

        }
        return result;
    }

    public static FieldId fromString(String fId) {
        FieldId result = new FieldId();
        parseSingleId(result, fId);
        return result;
    }

    public static FieldId fromDataField(DataField dataField) {
        FieldId result = new FieldId();
        parseSingleId(result, dataField.getId());
        return result;
    }

    private static void parseSingleId(FieldId result, String jsonElement) {
        result.isMultiId = false;
        result.fieldId = prepareFieldId(jsonElement);
    }

    private static void parseMultiId(FieldId result, JsonArray ja) {
        result.isMultiId = true;
        // Entries are keyed by data source id, so a repeated dsId keeps the later field id.
        SparseArray<String> a = new SparseArray<>(ja.size());

        for (JsonElement ji : ja) {
            JsonObject assistantFieldId = ji.getAsJsonObject();
            int assistantDsId = assistantFieldId.get("dsId").getAsInt();
            String fi = assistantFieldId.get("fieldId").getAsString();
            a.put(assistantDsId, prepareFieldId(fi));
        }
        result.fieldIds = a;
    }

    private static String prepareFieldId(String jsonElement) {
        return jsonElement.replace("<", "").replace(">", "");
    }

    public String getId() {
        // For a multi id this is the entry with the smallest data source id, not the first one in
        // the JSON; e.g. entries for sources 7 then 3 give the field of source 3.
        return isMultiId ? getFirstFieldId() : fieldId;
    }

    /**
     * A source missing from a non-empty set returns null, which isDontUse treats as unusable. A
     * null source id, or a single id, falls back to getId().
     */
    public String getId(Integer dataSourceId) {
        if(fieldIds != null && fieldIds.size() > 0 && dataSourceId != null) {
            return fieldIds.get(dataSourceId);
        } else {
            return getId();
        }
    }

    public boolean isDontUse() {
        return isDontUse(getId());
    }

    public boolean isDontUse(Integer dataSourceId) {
        return isDontUse(getId(dataSourceId));
    }

    private boolean isDontUse(String fieldId) {
        return StringUtils.isBlank(fieldId) || "_dontuse_".equals(fieldId);
    }

    private String getFirstFieldId() {
        return fieldIds.valueAt(0);
    }
}
