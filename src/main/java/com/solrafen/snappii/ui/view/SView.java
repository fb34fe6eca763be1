/*
 * Common contract of value views: a frame, visibility, a typed value, a control id, a value-change
 * listener and a view-level enabled flag kept apart from the platform enabled state.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

public interface SView<T extends SValue> {
    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    boolean isVisible();

    void setVisible(boolean visible);

    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    void setSViewListener(SViewListener listener);

    boolean isViewEnabled();

    void setViewEnabled(boolean enabled);
}
