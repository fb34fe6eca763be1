/*
 * Address form input built from a button's JSON. The base parse reads the nested "addressView"
 * object into label, title and child controls; this class then reads placeholder, empty message,
 * theme name and six control ids from the top-level button object. Last, it tags each child whose
 * id matches one of those ids with an address field id (Line1, Line2, City, State, Country or
 * Zip). super.parseFromJson must run first, since the tagging walks the children it creates.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class AddressInput extends AbstractListInput implements HasFieldId {

    /**
     * Both default to "" and are overwritten only when their JSON key is present.
     */
    private String placeholder = "";
    private String emptyMessage = "";

    private String lineOneCtrlId = "";
    private String lineTwoCtrlId = "";
    private String stateCtrlId = "";
    private String cityCtrlId = "";
    private String countryCtrlId = "";
    private String zipCtrlId = "";
    /**
     * Unlike the string fields above it, stays null when "inputTheme" is absent.
     */
    private String inputThemeName;
    
    /**
     * No default, so getFieldId returns null until setFieldId is called.
     */
    private FieldId fieldId;


    public AddressInput() {

    }

    public AddressInput(Control control) {
        super(control);
    }

    @Override
    public void parseFromJson(JsonObject jsonButton, Config config, Gson gson) {
        super.parseFromJson(jsonButton, config, gson);

        // These keys are read from the button object itself, not from the nested "addressView"
        // object.
        JsonElement placeHolder = jsonButton.get("placeHolder");
        if(placeHolder != null) {
            setPlaceholder(placeHolder.getAsString());
        }
        JsonElement emptyListMessage = jsonButton.get("emptyListMessage");
        if(emptyListMessage != null) {
            setEmptyMessage(emptyListMessage.getAsString());
        }
        JsonElement line1CtrlId = jsonButton.get("line1CtrlId");
        if(line1CtrlId != null) {
            setLineOneCtrlId(line1CtrlId.getAsString());
        }
        JsonElement line2CtrlId = jsonButton.get("line2CtrlId");
        if(line2CtrlId != null) {
            setLineTwoCtrlId(line2CtrlId.getAsString());
        }
        JsonElement cityCtrlId = jsonButton.get("cityCtrlId");
        if(cityCtrlId != null) {
            setCityCtrlId(cityCtrlId.getAsString());
        }
        JsonElement stateCtrlId = jsonButton.get("stateCtrlId");
        if(stateCtrlId != null) {
            setStateCtrlId(stateCtrlId.getAsString());
        }
        JsonElement countryCtrlId = jsonButton.get("countryCtrlId");
        if(countryCtrlId != null) {
            setCountryCtrlId(countryCtrlId.getAsString());
        }
        JsonElement zipCtrlId = jsonButton.get("zipCtrlId");
        if(zipCtrlId != null) {
            setZipCtrlId(zipCtrlId.getAsString());
        }
        JsonElement inputTheme = jsonButton.get("inputTheme");
        if(inputTheme != null) {
        	inputThemeName = inputTheme.getAsString();
        }
        // Depends on the child list built by the base parse, so it must stay after
        // super.parseFromJson.
        setControlsDatasourceFields();
    }

    private void setControlsDatasourceFields() {
		// Children whose id matches none of the six ids are left unchanged.
		for (Control control : getControls()) {
			String controlId = control.getControlId();
			// The checks run in a fixed order and the first match wins, so if the city and state
			// ids are both "c1", that child gets City. A matching child must be a TextInput, or
			// the cast throws ClassCastException.
			if (controlId.equals(getLineOneCtrlId())) {
				((TextInput) control).setFieldId(FieldId.fromString("Line1"));
			} else if (controlId.equals(getLineTwoCtrlId())) {
				((TextInput) control).setFieldId(FieldId.fromString("Line2"));
			} else if (controlId.equals(getCityCtrlId())) {
				((TextInput) control).setFieldId(FieldId.fromString("City"));
			} else if (controlId.equals(getStateCtrlId())) {
				((TextInput) control).setFieldId(FieldId.fromString("State"));
			} else if (controlId.equals(getCountryCtrlId())) {
				((TextInput) control).setFieldId(FieldId.fromString("Country"));
			} else if (controlId.equals(getZipCtrlId())) {
				((TextInput) control).setFieldId(FieldId.fromString("Zip"));
			}
		}
	}

    public String getInputThemeName() {
    	return inputThemeName;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * Unlike setPlaceholder, these setters return this, so calls can be chained.
     */
    public AddressInput setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
        return this;
    }

    public String getLineOneCtrlId() {
        return lineOneCtrlId;
    }

    public AddressInput setLineOneCtrlId(String lineOneCtrlId) {
        this.lineOneCtrlId = lineOneCtrlId;
        return this;
    }

    public String getLineTwoCtrlId() {
        return lineTwoCtrlId;
    }

    public AddressInput setLineTwoCtrlId(String lineTwoCtrlId) {
        this.lineTwoCtrlId = lineTwoCtrlId;
        return this;
    }

    public String getCityCtrlId() {
        return cityCtrlId;
    }

    public AddressInput setCityCtrlId(String cityCtrlId) {
        this.cityCtrlId = cityCtrlId;
        return this;
    }

    public String getStateCtrlId() {
        return stateCtrlId;
    }

    public AddressInput setStateCtrlId(String stateCtrlId) {
        this.stateCtrlId = stateCtrlId;
        return this;
    }

    public String getCountryCtrlId() {
        return countryCtrlId;
    }

    public AddressInput setCountryCtrlId(String countryCtrlId) {
        this.countryCtrlId = countryCtrlId;
        return this;
    }

    public String getZipCtrlId() {
        return zipCtrlId;
    }

    public AddressInput setZipCtrlId(String zipCtrlId) {
        this.zipCtrlId = zipCtrlId;
        return this;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;    
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

	/**
	 * Selects the nested object that the base parse reads label, title and controls from.
	 */
	@Override
	protected String getFormViewKey() {
		return "addressView";
	}
}
