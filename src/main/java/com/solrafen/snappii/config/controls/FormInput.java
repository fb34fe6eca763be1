/*
 * Base class for form fields. It holds whether a value is required, the parameter name, a sort
 * order, validations, and the auto-fill and input-history flags. The static parseFromJson fills
 * these from a JSON object, but neither constructor calls it, so the caller must invoke it. Keys
 * missing from the JSON leave the current values unchanged.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.ui.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class FormInput extends SnappiiButton {

    private boolean required = false;
    private String parameterName;
    /**
     * -1 means no usable order was given.
     */
    private int order = -1;
    /**
     * Transient and starts empty. getValidations returns this same list, so items added through it
     * are kept here.
     */
    private transient List<Validation> validations = new ArrayList<>();
    private boolean enableAutoFill = false;
    private boolean isSaveInputHistory = false;

    protected FormInput() {
    }

    protected FormInput(Control base) {
        super(base);
    }

    public static void parseFromJson(JsonObject json, FormInput me){
        if (json.has("required")) {
            String requiredTag = json.get("required").getAsString();
            // Only the exact text "1" makes the field required, so "true" gives false.
            me.setRequired("1".equals(requiredTag));
        }
        if (json.has("parameterName")) {
            me.setParameterName(json.get("parameterName").getAsString());
        }
        JsonElement orderTag = json.get("order");
        // A non-primitive tag is skipped. NumberUtils.toInt falls back to -1 for text that is not
        // an integer, so "3" gives 3, while "2.5" or "abc" gives -1.
        if ((orderTag != null) && orderTag.isJsonPrimitive()) {
            me.order = NumberUtils.toInt(orderTag.getAsString(), -1);
        }
        if (json.has("enableAutoFill")) {
            // The reverse of "required": any value other than "0" turns auto-fill on, so "1" and
            // "yes" both give true.
            me.setEnableAutoFill(!"0".equals(json.get("enableAutoFill").getAsString()));
        }
        // History is only set when both keys exist and dataType is not "password". For passwords
        // the flag keeps its previous value, which starts as false.
        if (json.has("saveInputHistory") && json.has("dataType")){
            String type = json.get("dataType").getAsString();
            if (!type.equals("password")){
                String x = json.get("saveInputHistory").getAsString();
                me.setSaveInputHistory("1".equals(x));
            }
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<Validation> getValidations() {
        return this.validations;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }

    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }

    public boolean isSaveInputHistory() {
        return isSaveInputHistory;
    }

    public void setSaveInputHistory(boolean saveInputHistory) {
        isSaveInputHistory = saveInputHistory;
    }

    public int getOrder() {
        return order;
    }
}
