/*
 * Lifecycle callbacks a presenter gets when its view attaches or detaches.
 */
package com.solrafen.snappii.ui.mvpPresenters;

public interface BasePresenterContract {

  void onAttachedView();

  void onDetachedView();
}
