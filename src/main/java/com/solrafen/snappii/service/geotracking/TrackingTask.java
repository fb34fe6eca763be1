/*
 * Runs location tracking for one session by asking the fused location provider for high-accuracy
 * updates. Each fix is stored as a local database record tagged with the session's ids, table name
 * and data mapping, and TrackingSynchronizer later reads these records by table. startTracking
 * sets the running flag that stopTracking checks before removing updates. Failures to start or to
 * register are reported through RequestLocationCallback with the data source id.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solrafen.snappii.database.orm.GeotrackingLocationHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationRecord;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

import timber.log.Timber;

class TrackingTask implements ResultCallback<Status>, LocationListener {

    /**
     * Held weakly so the task does not keep its Context alive; once the Context is collected,
     * incoming fixes are dropped.
     */
    private final WeakReference<Context> contextWeakReference;
    private final TrackingSession trackingSession;
    private final RequestLocationCallback requestLocationCallback;
    /**
     * startTracking sets this and stopTracking clears it, so removeLocationUpdates is not called
     * for a task that was never started.
     */
    private boolean isRunning = false;

    TrackingTask(Context context, TrackingSession trackingSession, RequestLocationCallback requestLocationCallback) {
        this.contextWeakReference = new WeakReference<>(context);
        this.trackingSession = trackingSession;
        this.requestLocationCallback = requestLocationCallback;
    }

    String getDataSourceId() {
        return trackingSession.getDataSourceId();
    }

    String getSessionId() {
        return trackingSession.getSessionId();
    }

    String getStartTime() {
        return trackingSession.getStartTime();
    }

    long getSynchServerIntervalMillis() {
        return trackingSession.getSynchServerIntervalMillis();
    }

    boolean isRunning() {
        return isRunning;
    }

    void startTracking(GoogleApiClient googleApiClient, Looper looper) {
        isRunning = true;
        // The fastest interval equals the normal interval, so fixes requested by other clients do
        // not reach this task more often than the session's update interval.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(trackingSession.getIntervalUpdateMillis())
                .setInterval(trackingSession.getIntervalUpdateMillis());
        try {
            // The last known fix is stored right away, giving the session a first point before the
            // first periodic update; onLocationChanged ignores a null result.
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            onLocationChanged(location);
            // Updates are delivered to this task's onLocationChanged on the given looper, and the
            // outcome of the registration arrives in onResult.
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this, looper);
            pendingResult.setResultCallback(this);
        } catch (Exception e) {
            // An exception thrown anywhere in the start sequence, including by getLastLocation,
            // goes to the callback with this task's data source id.
            requestLocationCallback.onError(e, getDataSourceId());
        }
    }

    void stopTracking(GoogleApiClient googleApiClient) {
        if (isRunning) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            isRunning = false;
        }
    }

    @Override // ResultCallback
    public void onResult(Status status) {
        // Only a failed registration is reported; onStop receives the status message.
        if (status.isSuccess()) return;
        requestLocationCallback.onStop(getDataSourceId(), status.getStatusMessage());

    }

    @Override // LocationListener
    public void onLocationChanged(final Location location) {
        Context context = contextWeakReference.get();
        if (context == null) return;
        if (location == null) return;
        // A helper is opened for each fix and closed in finally, so every stored point is a
        // separate insert.
        GeotrackingLocationHelper databaseHelper = new GeotrackingLocationHelper(context);
        try {
            GeotrackingLocationRecord geotrackingRecord = new GeotrackingLocationRecord();
            geotrackingRecord.setSessionId(trackingSession.getSessionId());
            geotrackingRecord.setDynamoTableName(trackingSession.getDynamoTableName());
            geotrackingRecord.setUserId(trackingSession.getUserId());
            geotrackingRecord.setDataSourceId(trackingSession.getDataSourceId());
            geotrackingRecord.setDataMapping(trackingSession.getDataMapping());
            geotrackingRecord.setSpeed(location.getSpeed());
            geotrackingRecord.setLatitude(location.getLatitude());
            geotrackingRecord.setLongitude(location.getLongitude());
            geotrackingRecord.setAccuracy(location.getAccuracy());
            geotrackingRecord.setUtcTime(location.getTime());
            databaseHelper.insert(geotrackingRecord);
        } catch (SQLException e) {
            // An insert failure is only logged, and that fix is lost; the callback is not told.
            Timber.e(e, "Cannot write to database");
        } finally {
            databaseHelper.close();
        }
        databaseHelper.close();
    }

    /**
     * Implemented by the owner of the task to learn when updates stop or cannot be started.
     */
    interface RequestLocationCallback {

        void onStop(String dataSourceId, String message);

        void onError(Exception exception, String dataSourceId);

    }
}
