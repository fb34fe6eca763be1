/*
 * Describes one link between a PDF form field and a data-source field, built from JSON by
 * fromJson, which also turns the JSON control type into a FieldType through fromControlType.
 * Optional sub-fields carry extra data-source fields for the same PDF field. PdfFormControl drops
 * mappings whose field id is the unused marker and later overwrites fieldType from the data
 * source.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;

import java.util.ArrayList;

public class PdfFormDataMapping extends DataMapping {

    public static final String SIGNATURE_FIELD_ID = "signatureField";
    private static final long serialVersionUID = -5571844160527165642L;

    private boolean fillFromDs;
    /**
     * Starts as dsFieldType from the JSON and may be replaced by
     * PdfFormControl.matchDataSourceTypes.
     */
    private String fieldType;
    private ArrayList<SubField> subFields = new ArrayList<>();
    private FieldType pdfFieldType;

    /**
     * pdfField, dsField, dsFieldType, fillFromDs and ctrlType are read without checks, so each
     * must be present; subFields is optional and its entries keep their JSON order.
     */
    public static PdfFormDataMapping fromJson(JsonObject json) {
        PdfFormDataMapping pdfFormDataMapping = new PdfFormDataMapping();
        pdfFormDataMapping.setInputFieldId(json.get("pdfField").getAsString());
        pdfFormDataMapping.setFieldId(json.get("dsField").getAsString());
        pdfFormDataMapping.setFieldType(json.get("dsFieldType").getAsString());
        // Compared as text, so only "1" gives true, and "true" or "0" both give false.
        pdfFormDataMapping.setFillFromDs("1".equals(json.get("fillFromDs").getAsString()));
        pdfFormDataMapping.setPdfFieldType(fromControlType(json.get("ctrlType").getAsString()));
        if (json.has("subFields")) {
            for (JsonElement subField : json.get("subFields").getAsJsonArray()) {
                pdfFormDataMapping.subFields.add(SubField.fromJson(subField.getAsJsonObject()));
            }
        }
        return pdfFormDataMapping;
    }

    public FieldType getPdfFieldType() {
        return pdfFieldType;
    }

    public void setPdfFieldType(FieldType pdfFieldType) {
        this.pdfFieldType = pdfFieldType;
    }

    public boolean isFillFromDs() {
        return fillFromDs;
    }

    public void setFillFromDs(boolean fillFromDs) {
        this.fillFromDs = fillFromDs;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * A mapping whose data-source field id equals this marker stands for a PDF field left
     * unmapped.
     */
    public boolean dontUse() {
        return "_dontuse_".equals(getFieldId());
    }

    public ArrayList<SubField> getSubFields() {
        return subFields;
    }

    public void setSubFields(ArrayList<SubField> subFields) {
        this.subFields = subFields;
    }

    /**
     * Unknown control types fall back to TEXT, so "signatureBox" maps to TEXT; a null controlType
     * throws, because Java switches on a String call its hashCode.
     */
    public static FieldType fromControlType(String controlType) {
        FieldType fieldType = FieldType.TEXT;
        switch (controlType) {
            case "textField":
                fieldType = FieldType.TEXT;
                break;
            case "checkBoxField":
                fieldType = FieldType.CHECKBOX;
                break;
            case "radioInput":
                fieldType = FieldType.RADIO;
                break;
            case "dropdownField":
                fieldType = FieldType.DROPDOWN;
                break;
            case "drawPField":
                fieldType = FieldType.SIGNATURE;
                break;
            case "imageEField":
                fieldType = FieldType.IMAGE;
                break;
            case "dateTimePField":
                fieldType = FieldType.TEXT_DATE;
                break;
            case "audioPField":
                fieldType = FieldType.AUDIO;
                break;
            case "mapPField":
                fieldType = FieldType.MAP_IMAGE;
                break;
        }
        return fieldType;
    }

    public static class SubField {
        private String dsField;
        private String dsFieldType;

        public String getDsField() {
            return dsField;
        }

        /**
         * Both dsFieldType and dsField must be present in the JSON.
         */
        public static SubField fromJson(JsonObject json) {
            SubField subField = new SubField();
            subField.dsFieldType = json.get("dsFieldType").getAsString();
            subField.dsField = json.get("dsField").getAsString();
            return subField;
        }

    }

}
