/*
 * Value that carries a Business object for a control; clone copies the base fields, shares the
 * Business, and rebinds the copy to the given control id.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.Business;

public class SBusinessValue extends SValue {

    private static final long serialVersionUID = 5881014505558396844L;

    protected final void copyTo(SBusinessValue newValue){
        super.copyTo(newValue);
        // Reference copy: the clone and the source point at the same Business.
        newValue.business = this.business;
    }

    public SBusinessValue clone(String controlId) {
        SBusinessValue newValue = new SBusinessValue();
        copyTo(newValue);
        newValue.setControlId(controlId);
        return newValue;
    }

    private Business business;

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
