/*
 * Binds to the tracking service while its view is attached and reflects whether the control's
 * datasource is being tracked. onAttachedView starts the bind, and onServiceConnected then takes
 * the service from the binder, registers this presenter as a callback under the datasource id, and
 * refreshes the view. onDetachedView removes the callback and unbinds. Each state change updates
 * the icon and label through the subclass, then sets hidden and disabled flags on the view.
 * Subclasses decide whether the control's viewing mode restricts those flags.
 */
package com.solrafen.snappii.ui.mvpPresenters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.service.geotracking.ServiceCallback;
import com.solrafen.snappii.service.geotracking.TrackingClient;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.ui.mvpView.TrackingViewContract;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public abstract class AbstractTrackingPresenter<CONTROL extends StopTrackingButton>
    implements ServiceConnection, ServiceCallback, TrackingPresenter {

  /**
   * Held weakly so the presenter does not keep the context alive; binding and unbinding are
   * skipped once it is gone.
   */
  private WeakReference<Context> contextRef;
  private TrackingViewContract view;
  private CONTROL control;
  private String datasourceId;
  private boolean isBound = false;
  private TrackingClient mBoundService;
  private boolean isExternalVisible;
  private boolean isExternalEnabled;

  public AbstractTrackingPresenter(Context context, CONTROL buttonControl,
                                   TrackingViewContract view) {
    contextRef = new WeakReference<>(context);
    control = buttonControl;
    this.view = view;
    this.view.setPresenter(this);
    // The string form is the key for callback registration and for isTracked queries.
    datasourceId = String.valueOf(control.getDatasourceId());
    // The external flags start from the view's own state at construction.
    isExternalVisible = this.view.isVisible();
    isExternalEnabled = this.view.isEnabled();
  }

  public void onServiceConnected(ComponentName className, IBinder service) {
    Timber.d("onServiceConnected");
    // The cast assumes the binder comes from TrackingService.
    mBoundService = ((TrackingService.TrackingBinder) service).getService();
    mBoundService.addCallback(this, datasourceId);
    isBound = true;
    updateState();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    Timber.d("onServiceDisconnected");
    isBound = false;
    // A lost service is shown as not running, which also refreshes visibility and enabled state.
    onStateChanged(false);
  }

  @Override
  public void onAttachedView() {
    doBindService();
  }

  @Override
  public void onDetachedView() {
    doUnbindService();
  }

  private void doBindService() {
    Context context = contextRef.get();
    if (context != null) {
      context.bindService(new Intent(context, TrackingService.class), this,
          Context.BIND_AUTO_CREATE);
    }
  }

  private void doUnbindService() {
    Context context = contextRef.get();
    // Checking isBound means a detach before any connection, or after a disconnect, skips
    // removeCallback and unbindService.
    if (context != null && isBound) {
      mBoundService.removeCallback(this, datasourceId);
      context.unbindService(this);
      isBound = false;
    }
  }

  public final boolean isRunning() {
    // isBound is tested first so mBoundService is not used before a connection.
    return isBound && mBoundService.isTracked(datasourceId);
  }

  public void updateState() {
    onStateChanged(isRunning());
  }

  /**
   * Only stores the flag; the view reflects it on the next onStateChanged.
   */
  public void setExternalEnabled(boolean b) {
    this.isExternalEnabled = b;
  }

  public void setExternalVisible(boolean b) {
    this.isExternalVisible = b;
  }

  @Override
  public void onStateChanged(boolean isRunning) {
    updateIconAndLabel(isRunning);
    updateVisibility();
  }

  abstract void updateIconAndLabel(boolean isRunning);

  /**
   * Whether the control's viewing mode should be taken into account.
   */
  abstract boolean isApplyCondition();

  /**
   * Enabled state on UI.
   *
   * @return true if UI should be enabled.
   */
  @Override
  public boolean isEnabled() {
    // When the condition applies, external enabled true with viewing mode "Disabled" gives false;
    // otherwise the mode is ignored.
    return isApplyCondition() ? isExternalEnabled && !"Disabled".equals(getControl().getViewingMode())
        : isExternalEnabled;
  }

  /**
   * Visibility on UI.
   *
   * @return true if UI should be visible.
   */
  @Override
  public boolean isVisible() {
    return isApplyCondition() ? isExternalVisible && !"Hidden".equals(getControl().getViewingMode())
        : isExternalVisible;
  }

  private void updateVisibility() {
    final boolean hidden = !isVisible();
    final boolean disabled = !isEnabled();

    getView().setHidden(hidden);
    getView().setDisabled(disabled);
  }

  public CONTROL getControl() {
    return control;
  }

  protected TrackingViewContract getView() {
    return view;
  }
}
