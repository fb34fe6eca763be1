/*
 * Lets a view report and switch between a positive and a negative button state.
 */
package com.solrafen.snappii.ui.view;

public interface StatesSupporting {
    enum ButtonState {
        POSITIVE, NEGATIVE
    }

    void setButtonState(ButtonState state);

    ButtonState getButtonState();
}
