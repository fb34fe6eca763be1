/*
 * A button that carries the ids of the calculated fields it refers to, in a list that starts empty
 * and has no setter, so it changes only through the reference its getter returns.
 */
package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Recalculates the given calculated fields when tapped.
 */
public class CalculateButton extends SnappiiButton {

    private List<String> calculatedFieldsId = new ArrayList<>();

    public CalculateButton() {
    }

    public CalculateButton(SnappiiButton button) {
        super(button);
    }

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
