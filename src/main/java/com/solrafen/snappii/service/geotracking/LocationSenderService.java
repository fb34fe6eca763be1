/*
 * Uploads tracked locations on an IntentService worker thread. Two intents lead here: the periodic
 * "actionWrite" from TrackingManager's repeating alarm, and the "actionClose" sent when a tracking
 * task stops. Both trigger a sync through TrackingSynchronizer when a connection exists. A close
 * also marks the session closed in its data source.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.IntentService;
import android.content.Intent;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class LocationSenderService extends IntentService {
    private static final String TAG = LocationSenderService.class.getSimpleName();

    public LocationSenderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("Started");
        String action = intent.getAction();
        boolean isWriteAction = "actionWrite".equals(action);
        boolean isCloseAction = "actionClose".equals(action);

        if (isWriteAction || isCloseAction) {

            if (Utils.isConnected()) {
                TrackingSynchronizer.get().syncLocationToDynamoTable(this);
            } else {
                Timber.i("Cannot send coordinates. There is no connection to internet");
            }

            // The close update runs even when offline, but only if all three extras are present.
            // dataSourceId arrives as a string and is parsed here, outside the try in
            // closeSessionId.
            if (isCloseAction && intent.hasExtra("sessionId") &&
                    intent.hasExtra("startTime") && intent.hasExtra("dataSourceId")) {
                closeSessionId(intent.getStringExtra("sessionId"),
                        intent.getStringExtra("startTime"),
                        Integer.parseInt(intent.getStringExtra("dataSourceId")));
            }
        } else {
            Timber.e("Can't has action");
        }
    }

    private void closeSessionId(String sessionId, String startTime, int dataSourceId) {

        // Any failure is logged and swallowed, so this service does not retry the close.
        try {
            UpdateDataQuery updateDataQuery =
                    DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId, startTime, sessionId);
            DataSourceManager.getInstance().update(updateDataQuery);
        } catch (Exception e) {
            Timber.e(e, "close sessionId = %s", sessionId);
        }
    }
}
