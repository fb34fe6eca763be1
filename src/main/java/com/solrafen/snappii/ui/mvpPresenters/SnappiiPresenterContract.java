/*
 * Common presenter API for one control: its id and frame, the enabled state, a value of type V and
 * a view listener.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

public interface SnappiiPresenterContract<V extends SValue> {
  String getControlId();

  SnappiiFrame getFrame();

  void setViewEnabled(boolean enabled);

  V getValue();

  void setValue(V value);

  void setSViewListener(SViewListener sViewListener);
}
