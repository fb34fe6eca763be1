package com.solrafen.snappii.values;

public class STwoStateValue extends SValue {

    private static final long serialVersionUID = -3018357416651720964L;

    private boolean checked;

    public STwoStateValue() {
        super();
    }

    public STwoStateValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(STwoStateValue dst) {
        super.copyTo(dst);
        dst.checked = checked;
    }

    @Override
    public STwoStateValue clone(String controlId) {
        STwoStateValue dst = new STwoStateValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && checked == ((STwoStateValue) o).checked;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (checked ? 1 : 0);
    }
}
