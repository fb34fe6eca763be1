// Stand-in for Google Play services' GcmListenerService: a service that hands each message it is started with
// (extra "from", the rest of the extras as the data; "message_type" "send_error" for send errors) to
// onMessageReceived / onSendError on a background thread, as GCM does.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onSendError(String msgId, String error) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        executor.execute(() -> {
            if ("send_error".equals(data.getString("message_type"))) {
                onSendError(data.getString("google.message_id"), data.getString("error"));
            } else {
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
