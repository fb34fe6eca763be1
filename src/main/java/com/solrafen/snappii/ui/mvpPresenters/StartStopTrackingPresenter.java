/*
 * Tracking button that switches between start and stop. Its label and icon follow the running flag
 * passed to updateIconAndLabel, and text-only buttons show just the label. The apply condition is
 * true only for a button in "Start" mode while tracking is already running; the superclass decides
 * what that condition leads to.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import android.content.Context;

import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.ui.mvpView.TrackingViewContract;

public class StartStopTrackingPresenter extends AbstractTrackingPresenter<TrackingButton> {

  public StartStopTrackingPresenter(Context context, TrackingButton buttonControl,
                                    TrackingViewContract view) {
    super(context, buttonControl, view);
  }

  @Override
  boolean isApplyCondition() {
    return "Start".equals(getControl().getButtonMode()) && isRunning();
  }

  @Override
  void updateIconAndLabel(boolean isRunning) {
    TrackingButton buttonControl = getControl();
    String imageUrl;
    String label;
    if (isRunning) {
      imageUrl = buttonControl.getStopImage();
      label = buttonControl.getStopLabel();
    } else {
      imageUrl = buttonControl.getStartImage();
      label = buttonControl.getStartLabel();
    }
    // Text buttons show only the label; other buttons get the chosen image together with the
    // label.
    if (ControlType.BUTTON_TEXT.equals(buttonControl.getControlType())) {
      getView().setText(label);
    } else {
      getView().setIcon(imageUrl, label);
    }
  }
}
