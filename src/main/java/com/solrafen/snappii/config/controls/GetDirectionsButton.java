package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Opens directions to the location held by a data source field.
 */
public class GetDirectionsButton extends SnappiiButton {

    private FieldId locationFieldId = FieldId.EMPTY;

    public GetDirectionsButton() {
    }

    public GetDirectionsButton(SnappiiButton button) {
        super(button);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }
}
