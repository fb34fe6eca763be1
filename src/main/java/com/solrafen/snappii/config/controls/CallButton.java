/*
 * Button holding a phone number to call, or the id of a field to take it from; both start as empty
 * strings and change only through the setters.
 */
package com.solrafen.snappii.config.controls;

public class CallButton extends SnappiiButton {

	private String phoneNumber = "";
	private String phoneFieldId = "";
    public CallButton() {
    }

    public CallButton(SnappiiButton proto) {
        super(proto);
    }

	public void setPhoneNumber( String phone ) {
		this.phoneNumber = phone;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}
	
	public void setPhoneFieldId(String phoneFieldId) {
		this.phoneFieldId = phoneFieldId;
	}

	public String getPhoneFieldId() {
		return phoneFieldId;
	}

}
