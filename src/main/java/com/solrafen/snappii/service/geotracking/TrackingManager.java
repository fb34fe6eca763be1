/*
 * Manages one service's location tracking tasks against a single GoogleApiClient and schedules
 * their upload. start(session) adds a task keyed by data source id unless one exists. The task
 * starts at once if the client is connected; otherwise the client is asked to connect, and
 * onConnected then starts each stored task. Stopping a task removes it and sends "actionClose" to
 * LocationSenderService. When no tasks remain, it also cancels the upload alarm and notifies the
 * listener. The context is held weakly; the upload alarm and close intent are skipped once it is
 * gone.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

import timber.log.Timber;

class TrackingManager
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TrackingTask.RequestLocationCallback {

    /**
     * Shared by all tasks; a stored task begins tracking only while this is connected.
     */
    private GoogleApiClient googleApiClient;

    private final WeakReference<Context> contextWeakReference;
    private final Looper looper;
    private final Handler uiHandler;

    private TrackingTaskUpdater trackingTaskUpdater;

    /**
     * One repeating upload alarm shared by all tasks, with the interval it currently runs at.
     */
    private PendingIntent intentSendingToServer;
    private long synchServerIntervalMillis = 0L;

    private Listener listener;

    TrackingManager(Context context, Looper looper) {
        contextWeakReference = new WeakReference<>(context);
        this.looper = looper;
        this.uiHandler = new Handler(Looper.getMainLooper());

        trackingTaskUpdater = new TrackingTaskUpdater(uiHandler);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public Listener removeListener() {
        // Always returns null, being the value of the assignment.
        return listener = null;
    }

    public void addListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A data source that is already tracked is ignored, so a repeated start command does not
     * create a second task.
     */
    void start(TrackingSession trackingSession) {
        String dataSourceId = trackingSession.getDataSourceId();
        if (!trackingTaskUpdater.containsTask(dataSourceId)) {
            TrackingTask trackingTask = new TrackingTask(contextWeakReference.get(), trackingSession, this);
            trackingTaskUpdater.addTask(trackingTask);
            start(trackingTask);
        }
    }

    void stop(String dataSourceId) {
        TrackingTask trackingTask = trackingTaskUpdater.getTask(dataSourceId);
        if (trackingTask != null) {
            stop(trackingTask);
        }
    }

    boolean isTracked(String dataSourceId) {
        return trackingTaskUpdater.containsTask(dataSourceId);
    }

    void addCallback(String dataSourceId, ServiceCallback callback) {
        trackingTaskUpdater.registerCallback(dataSourceId, callback);
    }

    void removeCallback(String dataSourceId, ServiceCallback callback) {
        trackingTaskUpdater.unregisterCallback(dataSourceId, callback);
    }

    /**
     * Clears callbacks and tasks directly rather than through stop(TrackingTask), so no close
     * intents are sent from here. It then drops queued main-thread messages, cancels uploads and
     * disconnects the client.
     */
    void destroy() {
        trackingTaskUpdater.clearCallbacks();
        trackingTaskUpdater.clearTasks();

        uiHandler.removeCallbacksAndMessages(null);

        stopSendingToServer();

        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    private void stop(TrackingTask trackingTask) {
        trackingTask.stopTracking(googleApiClient);
        trackingTaskUpdater.removeTask(trackingTask.getDataSourceId());

        // Service that writes to the server
        Context context = contextWeakReference.get();
        if (context != null) {
            final Intent intent = new Intent(context, LocationSenderService.class);
            intent.setAction("actionClose");
            intent.putExtra("sessionId", trackingTask.getSessionId());
            intent.putExtra("startTime", trackingTask.getStartTime());
            intent.putExtra("dataSourceId", trackingTask.getDataSourceId());

            context.startService(intent);
        }

        // Only removing the last task cancels uploads and reports onStop, so the listener's
        // foreground state lasts while other data sources are tracked.
        if (trackingTaskUpdater.isEmptyTask()) {
            stopSendingToServer();
            if (listener != null) {
                listener.onStop();
            }
        }

    }

    /**
     * Reports onStart on every call, even when only a connection is requested. The isRunning check
     * keeps onConnected, which walks all stored tasks, from starting a running task twice.
     */
    private void start(TrackingTask trackingTask) {
        if (listener != null) {
            listener.onStart();
        }
        if (googleApiClient.isConnected()) {
            if (!trackingTask.isRunning()) {
                trackingTask.startTracking(googleApiClient, looper);
                startSendingToServer(trackingTask.getSynchServerIntervalMillis());
            }
        } else {
            Timber.d("No client connected. Requesting connection.");
            googleApiClient.connect();
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Timber.d("Connected to Google Play Services");
        for (TrackingTask trackingTask : trackingTaskUpdater.getTasks().values()) {
            start(trackingTask);
        }
    }

    /**
     * Runs when the client is temporarily in a disconnected state.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects immediately; once connected, onConnected starts any stored task that is not
        // running.
        Timber.d("Connection suspended");
        googleApiClient.connect();
    }

    /**
     * Runs when the client failed to connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.d("Connection failed: ConnectionResult.getErrorCode() = " +
                result.getErrorCode());
        // A failed connection stops the stored tasks, each sending its close intent, with the last
        // one cancelling uploads.
        for (TrackingTask trackingTask : trackingTaskUpdater.getTasks().values()) {
            stop(trackingTask);
        }
    }

    /**
     * A task that could not add location updates is stopped like an explicit stop, whereas onError
     * only logs and keeps the task.
     */
    @Override
    public void onStop(String message, String dataSourceId) {
        Timber.e("Error adding the LocationApi: " + message);
        stop(dataSourceId);
    }

    @Override
    public void onError(Exception e, String dataSourceId) {
        Timber.e(e);
    }

    ///////////////////////////////////////////
    // SERVER SIDE
    ///////////////////////////////////////////

    private void startSendingToServer(long synchServerIntervalMillis) {
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        // Keeps one alarm at the shortest interval requested. With a 60,000 ms alarm running, a
        // task asking for 30,000 ms cancels it and reschedules at 30,000 ms. A task asking for
        // 120,000 ms leaves it as is.
        if (intentSendingToServer != null) {
            if (synchServerIntervalMillis < this.synchServerIntervalMillis) {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(intentSendingToServer);
                intentSendingToServer.cancel();
            } else {
                return;
            }
        }

        this.synchServerIntervalMillis = synchServerIntervalMillis;
        Intent intent = new Intent(context, LocationSenderService.class);
        intent.setAction("actionWrite");

        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent. The first
        // trigger is now, so an upload runs right away.
        intentSendingToServer = PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                this.synchServerIntervalMillis, intentSendingToServer);
    }

    /**
     * The field is cleared so the next start schedules afresh. The stored interval is not reset,
     * but it is only compared while an alarm exists.
     */
    private void stopSendingToServer() {
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        if (intentSendingToServer != null) {
            final AlarmManager manager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            manager.cancel(intentSendingToServer);

            intentSendingToServer.cancel();
            intentSendingToServer = null;
        }
    }

    /**
     * Told when a task start is attempted and when the last task is stopped.
     */
    interface Listener {

        void onStart();

        void onStop();
    }
}
