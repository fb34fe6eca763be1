/*
 * Tracking presenter: running state, state refresh, and external enabled and visible flags next to
 * its own.
 */
package com.solrafen.snappii.ui.mvpPresenters;

public interface TrackingPresenter extends BasePresenterContract {

  boolean isRunning();

  void updateState();

  void setExternalEnabled(boolean b);

  void setExternalVisible(boolean b);

  boolean isEnabled();

  boolean isVisible();
}
