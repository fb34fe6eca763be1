/*
 * Holds one process-wide offline flag and a loading-in-progress flag, and pushes changes to them
 * out to the app. changeButtonsState flips the offline flag, then notifies registered listeners,
 * shows a dialog and sends a broadcast, in that order. init must run before any listener is
 * registered or notified, because the listener set is only created there. updateValue and
 * updateView copy both flags into offline preload values, directly or through their views.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SOfflineDataPreloadValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflineModeManager {
	public static interface OfflineStateChangeListener {
		void onOfflineStateChange();
	}

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static OfflineModeManager instance;

	/**
	 * Being a HashSet, registering the same listener twice keeps one entry, and the notification
	 * order is unspecified.
	 */
	private Set<OfflineStateChangeListener> listeners;
	private boolean isOffline;
	private boolean loadingInProgress;

	private OfflineModeManager() {

	}

	/**
	 * Replaces the listener set, so listeners registered before a second init call are no longer
	 * notified.
	 */
	public void init() {
		listeners = new HashSet<OfflineModeManager.OfflineStateChangeListener>();
		isOffline = false;
		loadingInProgress = false;
	}

	public static OfflineModeManager getInstance() {
		if (instance == null) {
			instance = new OfflineModeManager();
		}

		return instance;
	}

	public void changeButtonsState(Context context) {
		isOffline = !isOffline;
		notifyListeners();
		notifyUser(context);
		broadcastConnectivityChanged(context);
	}

    private void broadcastConnectivityChanged(Context context) {
        // The intent carries no extras; receivers read the new state through isOffline.
        Intent intent = new Intent("com.snappii_corp.task_manager.CONNECTIVITY_CHANGE");
        context.sendBroadcast(intent);
    }

	private void notifyUser(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		String message;
		if (isOffline) {
			message = Utils.getLocalString("offlineModeMessage",
					"Your app is working in offline mode");
		} else {
			message = Utils.getLocalString("onlineModeMessage",
					"Your app is working in online mode");
		}
		// The "Ok" button has no handler and only dismisses the dialog.
		b.setMessage(message).setPositiveButton("Ok", null)
				.setCancelable(true).create().show();

	}

	public void setLoadingInProgress(boolean ldngInPrgrs) {
		// Notifies only on an actual change: calling with true twice in a row notifies once.
		if (loadingInProgress != ldngInPrgrs) {
			loadingInProgress = ldngInPrgrs;
			notifyListeners();
		}
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void registerStateChangedListener(OfflineStateChangeListener l) {
		listeners.add(l);
	}

	public void unregisterStateChangedListener(OfflineStateChangeListener l) {
		listeners.remove(l);
	}

	private void notifyListeners() {
		for (OfflineStateChangeListener l : listeners) {
			l.onOfflineStateChange();
		}
	}

	public void updateValue(SFormValue value) {
		for (SValue val : value.getValues()) {
			if (val instanceof SOfflineDataPreloadValue) {
				SOfflineDataPreloadValue mode = (SOfflineDataPreloadValue) val;
				mode.setChecked(isOffline);
				// Marks the value as filled so the checked state counts as set.
				mode.setEmpty(false);
				mode.setLoadingInProgress(loadingInProgress);
			}
		}
	}

	public void updateView(List<SView> values) {
		for (SView v : values) {
			if (v instanceof SOfflineButtonProgressView) {
				SOfflineButtonProgressView view = (SOfflineButtonProgressView) v;
				SOfflineDataPreloadValue mode = view.getValue();
				mode.setChecked(isOffline);
				mode.setEmpty(false);
				mode.setLoadingInProgress(loadingInProgress);
				// Passing the modified value back to the view is what makes it redraw.
				view.setValue(mode);
			}
		}
	}
}
