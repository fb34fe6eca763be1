/*
 * Label presenter: lifecycle and SValue handling, plus a hook for orientation changes.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import com.solrafen.snappii.values.SValue;

public interface LabelPresenter extends BasePresenterContract, SnappiiPresenterContract<SValue> {

  void onOrientationChanged();
}
