package com.solrafen.snappii.config.controls;

import java.io.Serializable;

/**
 * A tracking button's mapping: the formula whose result goes to a field of the tracking data source.
 */
public class TrackingDataMapping implements Serializable {

    private static final long serialVersionUID = -3946640255380766312L;

    private String formula;
    private String fieldId;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
