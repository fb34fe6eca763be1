/*
 * Holds the settings of an input that takes a set of photos: a theme name, a list of default photo
 * items and an integer of permission bits. The three has...Permission checks all test that integer
 * through one shared bitmask helper.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.values.SPhotoSetValue;

import java.util.List;

public class MultiplePhotoInput extends BasePhotoInput {
    private String inputThemeName;
    private List<SPhotoSetValue.PhotoItem> defaultValues;
    private int permissions;

    public String getInputThemeName() {
        return inputThemeName;
    }

    public void setInputThemeName(String inputThemeName) {
        this.inputThemeName = inputThemeName;
    }

    public List<SPhotoSetValue.PhotoItem> getDefaultValues() {
        return defaultValues;
    }


    public void setDefaultValues(List<SPhotoSetValue.PhotoItem> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    // Permission bit flags: 2 = edit, 4 = delete, 8 = share
    public boolean hasDeletePermission() {
        return isPermissionAllowed(4);
    }

    public boolean hasEditPermission() {
        return isPermissionAllowed(2);
    }

    public boolean hasSharePermission() {
        return isPermissionAllowed(8);
    }

    /**
     * A flag counts as allowed only when every one of its bits is set in the stored mask. For
     * example, permissions 6 gives 6 & 2 == 2, so edit is allowed, and 6 & 8 == 0, so share is
     * denied. A mask of 0 denies every flag.
     */
    private boolean isPermissionAllowed(int permission) {
        return (getPermissions() & permission) == permission;
    }
}
