/*
 * Describes a photo input whose permitted actions are packed as bit flags in allowedActions: 1
 * lets the user take a photo and 2 lets them choose from the library. A value of 0 makes the input
 * read-only. The input also carries its bound field, a resolution and a memo switch.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class BasePhotoInput extends FormInput implements HasFieldId {

    private int allowedActions = 0;
    /**
     * Starts as FieldId.EMPTY rather than null, so getFieldId never returns null unless a caller
     * sets it.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private int resolution;
    private boolean isAllowMemos;

    public BasePhotoInput() {
    }

    public BasePhotoInput(SnappiiButton wrappedButton) {
        super(wrappedButton);
    }

    public boolean isReadOnly() {
        // Any non-zero value counts as editable, even one that sets neither known bit.
        return allowedActions == 0;
    }

    public boolean isAllowMemos() {
        return isAllowMemos;
    }

    public void setAllowMemos(boolean allowMemos) {
        isAllowMemos = allowMemos;
    }

    // bit 1: take photo
    public boolean isAllowTakePhoto() {
        return isActionAllowed(1);
    }

    // bit 2: choose from library
    public boolean isAllowChooseFromLibrary() {
        return isActionAllowed(2);
    }

    int getAllowedActions() {
        return allowedActions;
    }

    public void setAllowedActions(int allowedActions) {
        this.allowedActions = allowedActions;
    }

    /**
     * Tests that every bit of action is set. For example, allowedActions 3 gives 3 & 1 = 1 and 3 &
     * 2 = 2, so both actions are allowed, while 2 gives 2 & 1 = 0, so taking a photo is denied.
     */
    private boolean isActionAllowed(int action) {
        return (getAllowedActions() & action) == action;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
}
