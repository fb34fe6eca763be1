package com.solrafen.snappii.values;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SValue implements Serializable {

    private static final long serialVersionUID = -3528468123004612934L;

    private String controlId;
    private String textValue = "";
    private boolean empty;
    private boolean enabled = true;
    private boolean visible = true;
    private Boolean isDefault;
    private transient SFormValue parentValue;

    public SValue() {
        this("");
    }

    public SValue(String controlId) {
        this.controlId = controlId;
    }

    public static SValue createEmpty() {
        SValue value = new SValue();
        value.setEmpty(true);
        return value;
    }

    protected void copyTo(SValue dst) {
        dst.controlId = controlId;
        dst.textValue = textValue;
        dst.empty = empty;
        dst.enabled = enabled;
        dst.visible = visible;
        dst.isDefault = isDefault;
        dst.parentValue = parentValue;
    }

    public SValue clone(String controlId) {
        SValue value = new SValue();
        copyTo(value);
        value.setControlId(controlId);
        return value;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Whether the value still holds the control's default (null until a default was applied or the user typed).
     */
    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public SFormValue getParentValue() {
        return parentValue;
    }

    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("controlId", getControlId());
        addValueFieldToJSON(json);
        return json;
    }

    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        json.put("value", StringUtils.defaultString(getTextValue()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SValue that = (SValue) o;
        return empty == that.empty
                && StringUtils.equals(controlId, that.controlId)
                && StringUtils.equals(getTextValue(), that.getTextValue());
    }

    @Override
    public int hashCode() {
        int result = controlId != null ? controlId.hashCode() : 0;
        String text = getTextValue();
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (empty ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return StringUtils.defaultString(getTextValue());
    }
}
