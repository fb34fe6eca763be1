/*
 * Button holding a referenced control id as a plain string, built empty or from another
 * SnappiiButton through the superclass constructor.
 */
package com.solrafen.snappii.config.controls;

public class NavigationButton extends SnappiiButton {
    private String referControlId;

    public NavigationButton(){

    }

    public NavigationButton(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public String getReferControlId() {
        return referControlId;
    }


    public void setReferControlId(String referControlId) {
        this.referControlId = referControlId;
    }
}
