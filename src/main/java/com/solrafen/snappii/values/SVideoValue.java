package com.solrafen.snappii.values;

public class SVideoValue extends SFileValue {

    private static final long serialVersionUID = 8164036405567735294L;

    private String thumbnail;

    public SVideoValue() {
        super();
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    public static SVideoValue createEmpty() {
        SVideoValue value = new SVideoValue();
        value.setEmpty(true);
        return value;
    }

    protected final void copyTo(SVideoValue dst) {
        super.copyTo(dst);
        dst.thumbnail = thumbnail;
    }

    @Override
    public SVideoValue clone(String controlId) {
        SVideoValue dst = new SVideoValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
