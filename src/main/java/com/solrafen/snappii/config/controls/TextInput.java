/*
 * Holds the settings of a text input control, either filled through setters after the no-arg
 * constructor or read from a JSON object. The JSON constructor lets the superclass read its own
 * keys, then parseFromJson reads the optional text-input keys. A key that is absent leaves the
 * field default declared below. Of the fields, only placeholder, scrollable and field id are never
 * read from JSON and must be set through their setters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValueByFormula;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasPaymentField, HasDefaultValueByFormula {

    private DataType dataType = DataType.TEXT;
    private String defaultValue = "";
    private boolean scrollable;
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    private boolean sendDataCopy = false;
    /**
     * Holds the value of the "maxLength" JSON key, and stays 0 when that key is absent.
     */
    private int maxValue = 0;
    private boolean autoExtension = false;
    private int maxHeight = 0;
    /**
     * This default lasts only with the no-arg constructor, because parseFromJson always overwrites
     * it with the result of PaymentField.parseFromJson.
     */
    private String paymentFieldType = "_dontuse_";
    /**
     * Null when "inputTheme" is absent, unlike the other text fields, which default to an empty
     * string.
     */
    private String inputThemeName;
    /**
     * Null unless "instructions" is present, so callers of getInstructions must check for null.
     */
    private Instructions instructions = null;
    private boolean isShowSpeechToText;

    public TextInput() {
    }

    public TextInput(SnappiiButton button, JsonObject obj) {
        // Field initializers run only after super(...) returns, so the parse has to come after
        // this call; parsing any earlier would let the defaults above reset the parsed values.
        super(button, obj);
        this.parseFromJson(obj);
    }

    private void parseFromJson(JsonObject object) {
        JsonElement je = object.get("dataType");
        // An explicit JSON null arrives as a JsonNull, not as Java null, so it passes this check
        // and getAsString then throws.
        if (je != null) {
            dataType = DataType.resolveType(je.getAsString());
        }
        je = object.get("default");
        if (je != null) {
            defaultValue = je.getAsString();
        }
        if (object.get("sendDataCopy") != null) {
            JsonElement element = object.get("sendDataCopy");
            // Only the text "1" turns the copy on, so "true" or "0" leave it false.
            sendDataCopy = "1".equals(element.getAsString());
        }
        if (object.has("maxLength")) {
            // A value that is not numeric makes Gson throw, and the constructor fails with it.
            maxValue = object.get("maxLength").getAsInt();
        }
        if (object.has("instructions")) {
            instructions = Instructions.fromJson(object.get("instructions").getAsJsonObject());
        }
        // When the key is present, any value other than "1" explicitly sets auto extension off.
        if (object.has("heightAutoExtension")) {
            String autoEx = object.get("heightAutoExtension").getAsString();
            if ("1".equals(autoEx)) {
                autoExtension = true;
            } else {
                autoExtension = false;
            }
        }
        // The order matters: the height is read only when auto extension is already on. With
        // heightAutoExtension "0", an inputMaxHeight of 300 is ignored and maxHeight stays 0.
        if (autoExtension && object.has("inputMaxHeight")) {
            maxHeight = object.get("inputMaxHeight").getAsInt();
        }
        if (object.has("inputTheme")) {
            inputThemeName = object.get("inputTheme").getAsString();
        }
        if (object.has("speechToText")) {
            isShowSpeechToText = "1".equals(object.get("speechToText").getAsString());
        }
        setPaymentFieldType(PaymentField.parseFromJson(object));
    }

    public boolean getAutoExtension() {
        return autoExtension;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return this.fieldId;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

    public boolean isShowSpeechToText() {
        return isShowSpeechToText;
    }
}
