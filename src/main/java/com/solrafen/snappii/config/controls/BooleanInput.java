/*
 * Configures a yes/no input bound to a form field, with a label or image for each choice and the
 * string value stored for yes and for no. The JSON constructor lets the parent parse the shared
 * settings, then reads the input type first, because the type decides which keys are read next:
 * labels for DEFAULT and images for CHECKBOX. The stored values and the payment field type are
 * read for every type.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

public class BooleanInput extends LoginSignUpInput implements HasFieldId, HasPaymentField {

    private String yesLabel = "";
    private String noLabel = "";
    private String yesValue = "";
    private String noValue = "";

    private FieldId fieldId = FieldId.EMPTY;

    private BooleanInputType type = BooleanInputType.DEFAULT;

    private String yesImage = "";
    private String noImage = "";

    /**
     * Keeps this default until parsing replaces it with the value from PaymentField.parseFromJson,
     * so instances built without JSON report it as is.
     */
    private String paymentFieldType = "_dontuse_";

    public BooleanInput() {
    }

    public BooleanInput(SnappiiButton wrappedButton, JsonObject jsonEl) {
        super(wrappedButton, jsonEl);
        parseFromJson(jsonEl);
    }

    private void parseFromJson(JsonObject jsonEl) {

        JsonElement typeJsonEl = jsonEl.get("booleanInputType");
        // Without a booleanInputType key the type stays DEFAULT.
        if (typeJsonEl != null) {
            setType(typeJsonEl.getAsString());
        }

        // Only one pair is read, and the other keeps its empty-string defaults; for a checkbox,
        // for example, yesLabel and noLabel stay "".
        switch (getType()) {
            case DEFAULT:
                setYesLabel(jsonEl.get("yesLabel").getAsString());
                setNoLabel(jsonEl.get("noLabel").getAsString());
                break;
            case CHECKBOX:
                setYesImage(jsonEl.get("yesImage").getAsString());
                setNoImage(jsonEl.get("noImage").getAsString());
                break;
        }

        // yesValue and noValue are required for both types, because a missing key makes get return
        // null and this call throw.
        setYesValue(jsonEl.get("yesValue").getAsString());
        setNoValue(jsonEl.get("noValue").getAsString());

        setPaymentFieldType(PaymentField.parseFromJson(jsonEl));
    }

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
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
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Matching is exact and case-sensitive, and any other string leaves the current type
     * unchanged, so "Checkbox" keeps whatever type was set before.
     */
    public void setType(String type) {
        if (type.equals("default")) {
            this.type = BooleanInputType.DEFAULT;
        } else if (type.equals("checkbox")) {
            this.type = BooleanInputType.CHECKBOX;
        }
    }

    public BooleanInputType getType() {
        return type;
    }

    public String getNoImage() {
        return noImage;
    }

    public void setNoImage(String noImage) {
        this.noImage = noImage;
    }

    public String getYesImage() {
        return yesImage;
    }

    public void setYesImage(String yesImage) {
        this.yesImage = yesImage;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

    public enum BooleanInputType {
        DEFAULT,
        CHECKBOX
    }
}
