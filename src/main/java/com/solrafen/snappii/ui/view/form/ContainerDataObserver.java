package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.values.SValue;

/**
 * Told by its form when a value, the enabled state or the visibility of one of the form's controls changes.
 */
public interface ContainerDataObserver {
    void valueChanged(SValue value);

    void enableChanged(String controlId, boolean enabled);

    void visibleChanged(String controlId, boolean visible);
}
