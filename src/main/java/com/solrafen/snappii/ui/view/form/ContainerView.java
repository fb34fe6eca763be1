package com.solrafen.snappii.ui.view.form;

/**
 * A view that holds input views of its own, which take part in the radio groups of the form around it.
 */
public interface ContainerView {
    /**
     * Takes the group id, the id of the control that changed, and its new checked state.
     */
    void updateRadioInputValue(String groupId, String passedControlId, boolean isChecked);

    boolean isRadioGroupEnabled(String groupId);
}
