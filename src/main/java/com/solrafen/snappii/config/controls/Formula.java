package com.solrafen.snappii.config.controls;

import java.io.Serializable;

/**
 * A formula of the app definition (e.g. when to show or enable a control); inverted negates its result.
 */
public class Formula implements Serializable {

    private static final long serialVersionUID = -5601795151391633604L;

    private String formula = "";
    private boolean inverted;

    public Formula() {
    }

    public Formula(String formula) {
        this(formula, false);
    }

    public Formula(String formula, boolean inverted) {
        this.formula = formula;
        this.inverted = inverted;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
