/*
 * Reads an upload input's settings from JSON: the target data source id, the document type, the
 * add mode, and mappings from formula fields to data source fields. Lookups go from a formula
 * field id through those mappings to a field id. That id is then resolved against the
 * application-wide config's data source to a field type string, which is mapped to a DataType.
 * Keys absent from the JSON leave their fields at defaults: 0 for the id and null for the rest.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class FileUploadInput extends FormInput {

    private int datasourceId;
    private DocumentType documentType;
    private AddType addType;
    private List<DataMapping> fieldsMappings;


    public FileUploadInput (SnappiiButton base, JsonObject json, Config config) {
        super(base);
        parseFromJson(json, config);
    }

    public FileUploadInput() {

    }

    private void parseFromJson(JsonObject json, Config config) {
        if (json.get("dataSourceId") != null) {
            this.datasourceId = json.get("dataSourceId").getAsInt();
        }
        if (json.get("documentType") != null) {
            // Only the exact string "XLS" gives XLS; any other value gives NOT_DEFINED.
            this.documentType = json.get("documentType").getAsString().equals("XLS") ? DocumentType.XLS : DocumentType.NOT_DEFINED;
        }
        if (json.get("addType") != null) {
            // Any value other than "append" or "overwrite" leaves addType null.
            switch (json.get("addType").getAsString()) {
                case "append" : addType = AddType.APPEND; break;
                case "overwrite" : addType = AddType.OVERWRITE; break;
            }
        }
        JsonElement fmEl = json.get("fieldsMapping");
        if (fmEl != null){ // object or array or nothing
            List<JsonObject> fmJson = new ArrayList<>();
            // An array must hold only objects; a lone object is treated as a one-item list; any
            // other JSON kind gives an empty list rather than null.
            if ( fmEl.isJsonArray() ){
                JsonArray fmar = fmEl.getAsJsonArray();
                for (int i = 0; i < fmar.size(); i++) {
                    fmJson.add(fmar.get(i).getAsJsonObject());
                }
            } else if ( fmEl.isJsonObject() ){
                fmJson.add(fmEl.getAsJsonObject());
            }
            this.fieldsMappings = parseFieldsMappings(fmJson, config);
        }
    }

    private List<DataMapping> parseFieldsMappings(List<JsonObject> json, Config config) {
        List<DataMapping> mappings = new ArrayList<>();
        for (JsonObject singleMapping : json) {
            // A mapping missing either key is still added, with that side left unset.
            DataMapping fieldsMapping = new DataMapping();
            if (singleMapping.get("formulaField") != null) {
                fieldsMapping.setInputFieldId(singleMapping.get("formulaField").getAsString());
            }
            if (singleMapping.get("dataSourceField") != null) {
                // Every angle bracket is removed, so "<price>" is stored as "price".
                String fieldId = singleMapping.get("dataSourceField").getAsString().replace("<", "").replace(">", "");
                fieldsMapping.setFieldId(fieldId);
            }
            mappings.add(fieldsMapping);
        }
        return mappings;
    }

    public AddType getAddType() {
        return addType;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public List<DataMapping> getFieldsMappings() {
        return fieldsMappings;
    }
    public String getFieldIdByFormulaField(String formulaFieldId) {
        // The empty string signals "not found"; when several mappings share a formula field, the
        // first in list order wins.
        if (formulaFieldId.isEmpty() || getFieldsMappings() == null) {
            return "";
        }
        for(DataMapping fieldsMappings : getFieldsMappings()){
            if(formulaFieldId.equals(fieldsMappings.getInputFieldId())){
                return fieldsMappings.getFieldId();
            }
        }
        return "";
    }
    /**
     * Returns null when the formula field has no mapping, so the config is never queried for an
     * empty id.
     */
    public DataType getFieldDataType(String formulaFieldId){
        String fieldId = getFieldIdByFormulaField(formulaFieldId);
        if(fieldId.isEmpty()){
            return null;
        }
        return getDataTypeByFieldId(fieldId);
    }
    public DataType getDataTypeByFieldId(String fieldId){
        if(fieldId.isEmpty()){
            return null;
        }
        // Uses the global config from SnappiiApplication, not the Config given at parse time,
        // together with the datasourceId read from JSON.
        return getDataTypeByFieldType(SnappiiApplication.getConfig().getDataSourceById(datasourceId).getFieldById(fieldId).getFieldType());
    }
    private DataType getDataTypeByFieldType(String fieldType){
        DataType type;
        // Both "numeric" and "location" map to NUMBER, and "address" maps to EMAIL; any unlisted
        // type string yields null.
        switch (fieldType) {
            case "numeric":
            case "location":
                type = DataType.NUMBER;
                break;
            case "text":
                type = DataType.TEXT;
                break;
            case "date":
                type = DataType.DATE;
                break;
            case "time":
                type = DataType.TIME;
                break;
            case "boolean":
                type = DataType.BOOLEAN;
                break;
            case "datetime":
                type = DataType.DATETIME;
                break;
            case "address":
                type = DataType.EMAIL;
                break;
            default:
                type = null;
        }
        return type;
    }

    public enum DocumentType {
        XLS,NOT_DEFINED
    }

    public enum AddType {
        OVERWRITE, APPEND
    }
}
