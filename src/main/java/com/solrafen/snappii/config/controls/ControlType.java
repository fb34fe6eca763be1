package com.solrafen.snappii.config.controls;

/**
 * How a control shows: as a button (with an image or a text), in a frame on its page, full screen, or not at all.
 */
public enum ControlType {
    BUTTON_IMAGE,
    BUTTON_TEXT,
    FRAME,
    FULL_SCREEN,
    INVISIBLE
}
