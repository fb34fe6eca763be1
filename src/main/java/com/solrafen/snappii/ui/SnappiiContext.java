package com.solrafen.snappii.ui;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;

/**
 * Implemented by the activity that hosts the app's views: scaling of the app definition's sizes to the screen.
 */
public interface SnappiiContext {
    Config getSnappiiResources();

    boolean isOrientationChanged();

    float getFontSize(float size);

    SnappiiFrame getSnappiiFrame(SnappiiFrame frame);

    SnappiiFrame unscaleFrame(SnappiiFrame scaledFrame);
}
