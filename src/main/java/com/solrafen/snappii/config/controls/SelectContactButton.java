/*
 * Contact-picker button settings: a list of target field ids, each paired with a formula, built
 * from a JSON array by setFieldsFromJsonArray.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectContactButton extends SnappiiButton {

    /**
     * Null until setFieldsFromJsonArray runs.
     */
    private List<FieldValue> fields;

    public SelectContactButton(SnappiiButton other) {
        super(other);
    }

    public SelectContactButton() {
    }

    public List<FieldValue> getFields() {
        return fields;
    }

    /**
     * Each call replaces the whole list. An element that is not an object, or that lacks "fieldId"
     * or "formula", throws inside the try and is only logged and skipped. For example, three
     * elements where the middle one has no formula give a list of two.
     */
    public void setFieldsFromJsonArray(JsonArray jsonArray) {
        fields = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            try {
                FieldValue fieldValue = new FieldValue();
                fieldValue.setFieldId(jsonElement.getAsJsonObject().get("fieldId").getAsString());
                fieldValue.setFormula(jsonElement.getAsJsonObject().get("formula").getAsString());
                fields.add(fieldValue);
            } catch (Exception e) {
                Timber.w(e.getMessage());
            }
        }
    }

    /**
     * One target field id and the formula that fills it.
     */
    public static class FieldValue {

        private String fieldId;
        private String formula;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }
    }

}
