package com.solrafen.snappii.config.controls;

import java.io.Serializable;

public class DataMapping implements Serializable {
	private static final long serialVersionUID = 5105496744779546876L;
	private String inputFieldId; //fieldId that we take value from(field of snappii form)
	private String fieldId; // field where value go(will find this field by id)

	public DataMapping() {

	}

	public String getInputFieldId() {
		return inputFieldId;
	}

	public void setInputFieldId(String inputFieldId) {
		this.inputFieldId = inputFieldId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

}
