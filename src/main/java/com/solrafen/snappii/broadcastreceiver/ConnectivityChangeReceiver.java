/*
 * Reacts to connectivity broadcasts by starting OfflineSubmitService with the service's own
 * offline-submit action whenever Utils.isConnected() reports a connection and the application
 * config is loaded. The sticky broadcast delivered at registration is ignored, and going offline
 * only logs. Intents already carrying the offline-submit action take the same online check and
 * start path.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A sticky broadcast replays the last known state at registration rather than a real
        // change, so it is dropped before any service start.
        if (isInitialStickyBroadcast()) {
            Timber.i("Initial sticky event");
            // Skip this event. Don't remove for just in case
            return;
        }

        boolean isOnline = Utils.isConnected();
        final String offlineSubmitIntentAction = OfflineSubmitService.getOfflineSubmitIntentAction(context);

        if (intent.getAction().equals(offlineSubmitIntentAction)) { //Started not by this receiver
            Timber.i("Starting offline submit by intent " + intent.getAction());
        }
        if (isOnline) {
            Timber.i("Is online!");

            // Submitting pending data needs the loaded config, so without it the service is not
            // started for this event.
            if (SnappiiApplication.getConfig() == null) {
                Timber.e("Config is null. Can not start submit pending data");
                return;
            }

            Timber.i("Starting offline submit service");

            final Intent offlineSubmitIntent = new Intent(context, OfflineSubmitService.class);
            // The service start carries the same action string that incoming intents are compared
            // against above.
            offlineSubmitIntent.setAction(offlineSubmitIntentAction);

            context.startService(offlineSubmitIntent);
        } else {
            Timber.i("Is offline!");
        }
    }

}
