package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

/**
 * The value a form opened for a result hands back, with how it was opened and where the result goes.
 */
public class FormResult implements Serializable {
    private static final long serialVersionUID = -3146707716235508216L;

    public final SFormValue resultValue;
    public final NavigationAction resultNavigationAction;
    public String tableId;
    public Integer position;
    public String parentControlId;

    public FormResult(SFormValue resultValue, NavigationAction resultNavigationAction) {
        this.resultValue = resultValue;
        this.resultNavigationAction = resultNavigationAction;
    }
}
