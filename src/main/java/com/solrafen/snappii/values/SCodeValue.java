/*
 * An image value that also records whether the code is a QR code; cloning carries that flag and
 * the image fields over under the new control id.
 */
package com.solrafen.snappii.values;

public class SCodeValue extends SImageValue {

    private static final long serialVersionUID = -4484180969427738470L;

    private boolean qrCode;

    public SCodeValue() {
        super();
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    /**
     * Returns a fresh value already marked empty through setEmpty(true).
     */
    public static SCodeValue createEmpty() {
        SCodeValue value = new SCodeValue();
        value.setEmpty(true);
        return value;
    }

    protected final void copyTo(SCodeValue dst) {
        super.copyTo(dst);
        dst.qrCode = qrCode;
    }

    @Override
    public SCodeValue clone(String controlId) {
        SCodeValue dst = new SCodeValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }
}
