/*
 * Help message modes, each tied to a fixed integer code.
 */
package com.solrafen.snappii.config;

public enum HelpMessageMode {

    FIRST_USAGE(0),
    ON_NAVIGATION_BAR(1),
    BOTH(2),
    NOT_SHOW(3);

    public final int value;

    HelpMessageMode(int value) {
        this.value = value;
    }

    /**
     * Codes with no matching mode, such as 7, fall back to NOT_SHOW.
     */
    public static HelpMessageMode fromInt(int value) {
        for(HelpMessageMode helpMessageMode : values()) {
            if (helpMessageMode.value == value) {
                return helpMessageMode;
            }
        }
        return NOT_SHOW;
    }

}
