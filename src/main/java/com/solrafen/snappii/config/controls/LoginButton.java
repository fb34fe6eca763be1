/*
 * Configures a login button with a mode string that starts as General, an operation name and a
 * consumer id, each with a plain getter and setter.
 */
package com.solrafen.snappii.config.controls;

public class LoginButton extends SnappiiButton {

    private String mode = "General";

    private String operationName;

    /**
     * Boxed Integer, so it is null until set; unboxing it before then throws.
     */
    private Integer consumerId;

    public LoginButton() {
    }

    public LoginButton(SnappiiButton parent) {
        super(parent);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Integer getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Integer consumerId) {
        this.consumerId = consumerId;
    }

}
