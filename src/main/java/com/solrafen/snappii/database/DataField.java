/*
 * Describes one column of a data source, built from a JSON object by parse and changed afterwards
 * through setters. parse requires the id and reads the name, type, flags and enum values as
 * optional keys, with getBoolean turning flag strings into booleans. Equality uses the identity
 * fields and the primary-key flag, not the search or display flags, so two fields that differ only
 * in those flags are equal.
 */
package com.solrafen.snappii.database;

import com.google.common.base.Objects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field (column) of a data source.
 */
public class DataField implements Serializable {
    private static final long serialVersionUID = 2364914436291711236L;

    /**
     * Column ids treated as system fields; Arrays.asList gives a fixed-size list, so add or remove
     * on the list getSystemFields returns throws UnsupportedOperationException.
     */
    private static final List<String> SYSTEM_FIELDS = Arrays.asList(
            "snappii_userid", "snappii_primary_key", "snappii_last_update", "snappii_is_deleted");

    private String id;
    private String name;
    /**
     * Stays "text" when the JSON has no FieldType key.
     */
    private String fieldType = "text";
    private boolean primaryKey;
    private boolean searchable;
    private boolean sortable;
    private boolean categoryField;
    private boolean hidden;
    private List<String> enumValues = new ArrayList<>();

    /**
     * Id is required: json.get returns null when "Id" is missing, and getAsString then throws
     * NullPointerException. A missing Name falls back to the id, so {"Id":"price"} gives the name
     * "price". Hidden is read from the key "isHidden", unlike the other flags.
     */
    static DataField parse(JsonObject json) {
        DataField field = new DataField();
        field.id = json.get("Id").getAsString();
        field.name = json.has("Name") ? json.get("Name").getAsString() : field.id;
        if (json.has("FieldType")) {
            field.fieldType = json.get("FieldType").getAsString();
        }
        field.primaryKey = getBoolean(json, "PrimaryKey");
        field.searchable = getBoolean(json, "Searchable");
        field.sortable = getBoolean(json, "Sortable");
        field.categoryField = getBoolean(json, "CategoryField");
        field.hidden = getBoolean(json, "isHidden");
        JsonElement enumValues = json.get("EnumValues");
        // EnumValues is used only when it is an array; any other value is ignored and the list
        // stays empty.
        if (enumValues != null && enumValues.isJsonArray()) {
            for (JsonElement el : enumValues.getAsJsonArray()) {
                field.enumValues.add(el.getAsString());
            }
        }
        return field;
    }

    /**
     * Absent or JSON-null keys give false; otherwise the value's string form is tested, so true,
     * "TRUE" and "1" give true, while 0, "yes" or 2 give false. An object value makes getAsString
     * throw.
     */
    private static boolean getBoolean(JsonObject json, String key) {
        JsonElement el = json.get(key);
        if (el == null || el.isJsonNull()) {
            return false;
        }
        String value = el.getAsString();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static List<String> getSystemFields() {
        return SYSTEM_FIELDS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isCategoryField() {
        return categoryField;
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<String> enumValues) {
        this.enumValues = enumValues;
    }

    /**
     * Compares id, name, fieldType and primaryKey only; searchable, sortable, categoryField,
     * hidden and enumValues play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataField)) return false;
        DataField that = (DataField) o;
        return Objects.equal(id, that.id) && Objects.equal(name, that.name)
                && Objects.equal(fieldType, that.fieldType) && primaryKey == that.primaryKey;
    }

    @Override
    public int hashCode() {
        // Leaves out primaryKey, which equals compares; equal fields still get equal hashes, so
        // the pair stays consistent.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DataField{id='" + id + "', fieldType='" + fieldType + "'}";
    }
}
