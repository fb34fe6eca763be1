/*
 * Keeps its content in the inherited text value through getContent and setContent. It adds a
 * coupon string and two flags, one hiding actions and one selecting the front camera.
 */
package com.solrafen.snappii.values;

public class SScannerDetailValue extends SValue {

    private static final long serialVersionUID = -147830917447954274L;

    private boolean notShowActions;
    private String coupon;

    /**
     * Copies notShowActions and coupon on top of the superclass state.
     */
    protected final void copyTo(SScannerDetailValue dst) {
        super.copyTo(dst);
        dst.notShowActions = notShowActions;
        dst.coupon = coupon;
    }

    @Override
    public SScannerDetailValue clone(String controlId) {
        SScannerDetailValue dst = new SScannerDetailValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }

    /**
     * Reads through getTextValue, so any override of that method applies here.
     */
    public String getContent() {
        return getTextValue();
    }

    public void setContent(String content) {
        setTextValue(content);
    }

    public boolean isNotShowActions() {
        return notShowActions;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    /**
     * Starts false on each new instance.
     */
    private boolean useFrontCamera = false;

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
