package com.solrafen.snappii.values;

import org.apache.commons.lang3.StringUtils;

public class SFileValue extends SValue {

    private static final long serialVersionUID = -1722331569838717153L;

    private String path;

    public SFileValue() {
        super();
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SFileValue dst) {
        super.copyTo(dst);
        dst.path = path;
    }

    @Override
    public SFileValue clone(String controlId) {
        SFileValue dst = new SFileValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        return StringUtils.equals(path, ((SFileValue) o).path);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (path != null ? path.hashCode() : 0);
    }

    @Override
    public String toString() {
        return StringUtils.defaultString(path);
    }
}
