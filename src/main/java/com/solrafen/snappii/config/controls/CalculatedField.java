/*
 * Builds a calculated form field from a control's JSON. The constructor hands the JSON to the
 * inherited input class, then to parseFromJson. parseFromJson picks the result data type and the
 * field id from controlType, then reads the formula, name, display settings, payment type and
 * theme. Text, number and datetime calculated fields share this one class and are told apart by
 * fieldType.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class CalculatedField extends LoginSignUpInput implements HasFieldId, HasPaymentField {

	public CalculatedField() {
    }

    public CalculatedField(String controlId) {
        setControlId(controlId);
    }

	/**
	 * Text alignment read from the lowercase "alignment" JSON value; LEFT is both the initial
	 * value and the fallback for any unrecognised string.
	 */
	public enum Alignment {
		LEFT,
		RIGHT,
		CENTER,
		JUSTIFY
	}

	/**
	 * Stays FieldId.EMPTY unless the JSON carries the id key that matches the control type, for
	 * example "numberCalculatedFieldId" for NumberCalculatedField.
	 */
	private FieldId calculatedFieldId = FieldId.EMPTY;
	private String formula = "";
	private String placeHolder = "";
	private boolean isVisible;
	/**
	 * Left null when controlType is none of the three calculated kinds, since no switch branch
	 * sets it then.
	 */
	private DataType fieldType;
	private Integer fontColor = null;
	private double fontSize;
	private boolean showFrame;
	private String inputThemeName;

	private Alignment alignment = Alignment.LEFT;
	private boolean recalculateOnSubmit = false;
    /**
     * Holds "_dontuse_" for number and datetime fields; parseFromJson asks PaymentField for a
     * value only when the type is TextCalculatedField.
     */
    private String paymentFieldType = "_dontuse_";

    /**
     * The superclass constructor reads its shared fields first, so the settings parsed here are
     * applied on top of them.
     */
    public CalculatedField(SnappiiButton parent, JsonObject jsonObject, Config config) {
        super(parent, jsonObject);
        parseFromJson(jsonObject, config);
    }

    private void parseFromJson(JsonObject in, Config config) {
		String type = in.get("controlType").getAsString();

		switch (type) {
		case "TextCalculatedField":
			setTypeCalculatedField(DataType.TEXT);
			if (in.get("textCalculatedFieldId") != null) {
                setFieldId(FieldId.parseFromJson(in, "textCalculatedFieldId"));
			}
			break;
		case "NumberCalculatedField":
			setTypeCalculatedField(DataType.NUMBER);
			if (in.get("numberCalculatedFieldId") != null) {
                setFieldId(FieldId.parseFromJson(in, "numberCalculatedFieldId"));
			}
			break;
		case "DatetimeCalculatedField":
            // A missing resultFormat and an unrecognised one both yield DATETIME.
            if (in.has("resultFormat")) {
                switch (in.get("resultFormat").getAsString()) {
                    case "date":
                        setTypeCalculatedField(DataType.DATE);
                        break;
                    case "time":
                        setTypeCalculatedField(DataType.TIME);
                        break;
                    case "fulltime":
                        setTypeCalculatedField(DataType.FULL_TIME);
                        break;
                    case "datetime":
                    default:
                        setTypeCalculatedField(DataType.DATETIME);
                        break;
                }
            } else {
                setTypeCalculatedField(DataType.DATETIME);
            }
			if (in.get("datetimeCalculatedFieldId") != null) {
                setFieldId(FieldId.parseFromJson(in, "datetimeCalculatedFieldId"));
			}
		default:
			break;
		}
		// formula and name are required: JsonObject.get returns null for a missing key, and
		// calling getAsString on that throws a NullPointerException.
		setFormula(in.get("formula").getAsString());
		setName(in.get("name").getAsString());
		if (in.get("placeHolder") != null) {
			setPlaceHolder(in.get("placeHolder").getAsString()); 
		}
		// An absent isVisible means visible; a value of 1 means visible and any other integer
		// means hidden. frameShown below follows the same rule.
		if (in.get("isVisible") != null) {
			setVisible(in.get("isVisible").getAsInt() == 1);
		} else {
			setVisible(true);
		}
        if (in.get("isSharingEnabled") != null) {
            setSharingEnabled(in.get("isSharingEnabled").getAsInt() == 1);
        }

		if (in.get("frameShown") != null) {
			setShowFrame(in.get("frameShown").getAsInt() == 1);
		} else {
			setShowFrame(true);
		}
		if (in.get("fontSize") != null) {
			// The size is stored already scaled: a JSON size of 14 with a config scale of 2.0
			// gives 28.0. Without the key the size stays 0.0.
			setFontSize(in.get("fontSize").getAsDouble() * config.getScale());
		}
		if (in.get("color") != null) {
			setFontColor(Config.jsonToColor(in.get("color").getAsJsonObject()));
		}
		if (in.get("alignment") != null) {
			String value = in.get("alignment").getAsString();
			switch (value) {
			case "left":
				setAlignment(CalculatedField.Alignment.LEFT);
				break;
			case "right":
				setAlignment(CalculatedField.Alignment.RIGHT);
				break;
			case "center":
				setAlignment(CalculatedField.Alignment.CENTER);
				break;
			case "justify":
				setAlignment(CalculatedField.Alignment.JUSTIFY);
				break;
			default:
				setAlignment(CalculatedField.Alignment.LEFT);
				break;
			}
		}

		// Only the value 1 turns recalculation on; without the key it stays false.
		if (in.has("recalculateOnSubmit")) {
			recalculateOnSubmit = in.get("recalculateOnSubmit").getAsInt() == 1;
		}

		if ("TextCalculatedField".equals(type)) {
            setPaymentFieldType(PaymentField.parseFromJson(in));
        } else {
            setPaymentFieldType("_dontuse_");
        }

		// inputThemeName stays null when the key is absent.
		if (in.has("inputTheme")) {
			inputThemeName = in.get("inputTheme").getAsString();
		}
	}

	public String getInputThemeName() {
		return inputThemeName;
	}


    @Override
    public FieldId getFieldId() {
		return calculatedFieldId;
	}

    protected void setFieldId(FieldId calculatedFieldId) {
		this.calculatedFieldId = calculatedFieldId;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getFormula() {
		return formula;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public DataType getFieldType() {
		return fieldType;
	}

	public void setTypeCalculatedField(DataType fieldType) {
		this.fieldType = fieldType;
	}

	public boolean isShowFrame() {
		return showFrame;
	}

	public void setShowFrame(boolean showFrame) {
		this.showFrame = showFrame;
	}

	public Integer getFontColor() {
		return fontColor;
	}

	public void setFontColor(Integer fontColor) {
		this.fontColor = fontColor;
	}

	public double getFontSize() {
		return fontSize;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public boolean isRecalculateOnSubmit() {
		return recalculateOnSubmit;
	}

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }

}
