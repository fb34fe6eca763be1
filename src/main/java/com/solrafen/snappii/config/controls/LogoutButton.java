/*
 * Configures a logout button with a mode, an operation name, a consumer id and a confirmation
 * flag.
 */
package com.solrafen.snappii.config.controls;

public class LogoutButton extends SnappiiButton {

    private String mode = "General";

    private String operationName = "";

    /**
     * Starts at -1 rather than 0 and, being a primitive, can never be null.
     */
    private int consumerId = -1;
    private boolean needConfirmation;

    public LogoutButton() {
    }

    public LogoutButton(SnappiiButton parent) {
        super(parent);
    }

    /**
     * Uses the implicit no-arg super constructor, then sets only the control id.
     */
    public LogoutButton(String controlId) {
        setControlId(controlId);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public int getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(int consumerId) {
        this.consumerId = consumerId;
    }

    public boolean isNeedConfirmation() {
		return needConfirmation;
	}

	public void setNeedConfirmation(boolean needConfirmation) {
		this.needConfirmation = needConfirmation;
	}

}
