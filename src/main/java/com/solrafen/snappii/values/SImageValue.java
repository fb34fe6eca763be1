package com.solrafen.snappii.values;

public class SImageValue extends SFileValue {

    private static final long serialVersionUID = 4316395270935245147L;

    public SImageValue() {
        super();
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    public static SImageValue createEmpty() {
        SImageValue value = new SImageValue();
        value.setEmpty(true);
        return value;
    }

    protected final void copyTo(SImageValue dst) {
        super.copyTo(dst);
    }

    @Override
    public SImageValue clone(String controlId) {
        SImageValue dst = new SImageValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }
}
