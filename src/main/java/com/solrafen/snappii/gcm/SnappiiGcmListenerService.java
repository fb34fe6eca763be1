/*
 * Receives GCM messages and passes each one to GcmMessageHandler, logging a warning with the
 * bundle when none processes it; send errors are only logged.
 */
package com.solrafen.snappii.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.solrafen.snappii.gcm.messages.GcmMessageHandler;

import timber.log.Timber;

public class SnappiiGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Timber.d("GCM Message Receiver called from:" + from);
        if (!GcmMessageHandler.processMessage(this, from, data)) {
            Timber.w("GCM message is not processed. " + data);
        }
    }

    @Override
    public void onSendError(String msgId, String error) {
        // Null ids or errors are logged as empty strings.
        Timber.d("onRecoverableError: Id = " + (msgId == null ? "" : msgId) + ", error = " + (error == null ? "" : error));
    }
}
