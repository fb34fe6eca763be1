/*
 * File value for audio controls with no fields of its own; copyTo defers to the file value's copy,
 * and clone returns that copy bound to the given control id.
 */
package com.solrafen.snappii.values;

public class SAudioValue extends SFileValue {

    private static final long serialVersionUID = 1828326222410742744L;

    protected final void copyTo(SAudioValue newValue){
        super.copyTo(newValue);
    }

    public static SAudioValue createEmpty() {
        SAudioValue result = new SAudioValue();
        // Unlike the constructors, this sets the empty flag.
        result.setEmpty(true);
        return result;
    }

    public SAudioValue() {
        super();
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

    public SAudioValue clone(String controlId) {
        SAudioValue newValue = new SAudioValue();
        copyTo(newValue);
        newValue.setControlId(controlId);
        return newValue;
    }
}
