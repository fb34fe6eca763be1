/*
 * Form input settings for a radio group. The web parameter name and data type come from the JSON,
 * and the field id is set separately through setFieldId, starting as FieldId.EMPTY.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class RadioGroup extends FormInput implements HasFieldId {

    private String webParamName;
    private FieldId fieldId = FieldId.EMPTY;
    private DataType dataType = DataType.TEXT;

    public RadioGroup() {
    }

    public RadioGroup(SnappiiButton other, JsonObject jsonObject, Config config) {
        super(other);
        parseFromJson(jsonObject, config);
    }

    /**
     * Both keys are optional; a missing webParamName stays null and a missing dataType stays TEXT.
     */
    private void parseFromJson(JsonObject jsonObject, Config config) {
        JsonElement element = jsonObject.get("webParamName");
        if (element != null) {
            webParamName = element.getAsString();
        }
        element = jsonObject.get("dataType");
        if (element != null) {
            dataType = DataType.resolveType(element.getAsString());
        }
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public DataType getDataType() {
        return dataType;
    }
}
