/*
 * Stop-only tracking button. Its icon and label come from the control and do not depend on the
 * running flag. The apply condition is true whenever tracking is not running.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import android.content.Context;

import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.ui.mvpView.TrackingViewContract;

public class StopTrackingPresenter extends AbstractTrackingPresenter<StopTrackingButton> {

  public StopTrackingPresenter(Context context, StopTrackingButton buttonControl,
                               TrackingViewContract view) {
    super(context, buttonControl, view);
  }

  @Override
  boolean isApplyCondition() {
    return !isRunning();
  }

  @Override
  void updateIconAndLabel(boolean isRunning) {
    StopTrackingButton buttonControl = getControl();
    String imageUrl = buttonControl.getImageUrl();
    String label = buttonControl.getLabel();
    // Text buttons show the label; other buttons get only the image URL, unlike the start/stop
    // button, which also passes the label.
    if (ControlType.BUTTON_TEXT.equals(buttonControl.getControlType())) {
      getView().setText(label);
    } else {
      getView().setIcon(imageUrl);
    }
  }
}
