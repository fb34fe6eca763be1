/*
 * Configures a map button on top of MapNearbyControl, adding an explicit location value and the
 * ids of the fields that give the location and the pin.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.values.SLocationValue;

public class MapButton extends MapNearbyControl {

    private SLocationValue location;
    /**
     * Plain strings defaulting to empty, not FieldId values as in the other controls.
     */
    private String locationFieldId = "";
    private String pinFieldId = "";

    public MapButton() {

    }

    public MapButton(String controlId) {
        super(controlId);
    }

    public SLocationValue getLocation() {
        return location;
    }

    public void setLocation(SLocationValue location) {
        this.location = location;
    }

    public String getPinFieldId() {
        return pinFieldId;
    }

    public void setPinFieldId(String pinFieldId) {
        this.pinFieldId = pinFieldId;
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(String locationFieldId) {
        this.locationFieldId = locationFieldId;
    }
}
