/*
 * Two-state value: setting either the state or the text stores the text as "true" or "false",
 * while JSON carries one of two configurable labels.
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SBooleanValue extends STwoStateValue {

    private static final long serialVersionUID = 1102105261201240959L;

    private String yesValue = "";
    private String noValue = "";

    public SBooleanValue() {
        super();
    }

    public SBooleanValue(String controlId) {
        super(controlId);
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Calls super.setTextValue directly; the overridden setTextValue would call setChecked
        // again and recurse.
        super.setTextValue(checked ? "true" : "false");

    }

    @Override
    public void setTextValue(String textValue) {
        // Only a case-insensitive "true" checks the value; "yes", "1", empty or null all uncheck
        // it, and the stored text becomes "false".
        setChecked(parseChecked(textValue));
    }

    public static SBooleanValue createEmpty() {
        SBooleanValue result = new SBooleanValue();
        result.setEmpty(true);
        return result;
    }

    protected void copyTo(SBooleanValue newValue) {
        super.copyTo(newValue);
        newValue.yesValue = this.yesValue;
        newValue.noValue = this.noValue;
    }

    public SBooleanValue clone(String controlId) {
        SBooleanValue newValue = new SBooleanValue();
        copyTo(newValue);
        newValue.setControlId(controlId);
        return newValue;
    }

    private boolean parseChecked(String textValue){
        return "true".equalsIgnoreCase(textValue);
    }

    @Override
    protected void addValueFieldToJSON(JSONObject obj) throws JSONException {
        // JSON gets the yes or no label rather than true/false; both labels start empty, so an
        // unconfigured value writes an empty string.
        obj.put("value", isChecked() ? getYesValue() : getNoValue());
    }
}
