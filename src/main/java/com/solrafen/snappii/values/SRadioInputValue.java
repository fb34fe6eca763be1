/*
 * Two-state value for a radio input that also records the id of the group it belongs to.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.payments.util.TextUtils;

public class SRadioInputValue extends STwoStateValue {

    private static final long serialVersionUID = -6958144444261613710L;

    private String groupId;

    /**
     * The superclass cannot reach the private groupId, so copying it before the superclass state
     * changes nothing.
     */
    protected final void copyTo(SRadioInputValue dst) {
        dst.groupId = groupId;
        super.copyTo(dst);
    }

    public SRadioInputValue() {
    }
    
    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    static public SRadioInputValue createEmpty() {
        SRadioInputValue emptyValue = new SRadioInputValue();
        emptyValue.setEmpty(true);
        return emptyValue;
    }

    @Override
    public SRadioInputValue clone(String controlId) {
        SRadioInputValue dst = new SRadioInputValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    /**
     * Emptiness is read from the text value, so the flag that createEmpty sets does not decide it.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(getTextValue());
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
