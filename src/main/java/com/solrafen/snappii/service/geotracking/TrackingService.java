/*
 * Runs geotracking as an Android service. Start, stop and check intents become numbered messages
 * handled on a private HandlerThread, where a TrackingManager on the same looper starts or stops
 * tasks. Bound clients get this instance as a TrackingClient through TrackingBinder, to query
 * tracking and register callbacks. From a start until the last task stops, the manager's listener
 * calls keep the service in the foreground with an ongoing notification.
 */
package com.solrafen.snappii.service.geotracking;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class TrackingService extends Service
        implements TrackingClient, TrackingManager.Listener {

    private static final String TAG = TrackingService.class.getName();

    private final IBinder trackingBinder = new TrackingBinder();

    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    private TrackingManager trackingManager;

    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread handlerThread = new HandlerThread(TAG + "_TrackingServiceHandlerThread");
        handlerThread.start();
        looper = handlerThread.getLooper();

        // Bound to the worker looper, so handleMessage, and with it TrackingManager start and
        // stop, runs off the main thread.
        serviceHandler = new ServiceHandler(looper);

        // Built with the application context and the worker looper; it reports start and stop back
        // through this service's Listener methods.
        trackingManager = new TrackingManager(getApplicationContext(), looper);
        trackingManager.addListener(this);

        Timber.d("Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing can be dispatched without an intent.
        if (intent == null) {
            // By START_NOT_STICKY, if System kills the Service that was
            // started with this flag, it will not recreate it unless
            // there are pending Intents to deliver.
            return START_NOT_STICKY;
        }

        Timber.d("onStartCommand");

        // Code 100 carries a TrackingSession, 200 a data source id string and 300 nothing. Code 0
        // means the action was unknown or its extra was missing, and no message is sent.
        int messageCode = 0;
        Object object = null;

        String action = intent.getAction();
        if ("com.solrafen.snappii.ACTION.STOP".equals(action)) {
            if (intent.hasExtra("DATA_SOURCE_ID")) {
                messageCode = 200;
                object = intent.getStringExtra("DATA_SOURCE_ID");
            } else {
                Timber.e("Can't has dataSourceId");
            }
        } else if ("com.solrafen.snappii.ACTION.START".equals(action)) {
            if (TrackingSession.hasResult(intent)) {
                messageCode = 100;
                object = TrackingSession.extractResult(intent);
            } else {
                Timber.e("Can't has TrackingSession");
            }
        } else if ("com.solrafen.snappii.ACTION.CHECK".equals(action)) {
            messageCode = 300;
        }

        if (messageCode != 0) {
            Message message = serviceHandler.obtainMessage();
            message.what = messageCode;
            message.arg1 = startId;
            message.obj = object;
            serviceHandler.sendMessage(message);
        }

        return START_NOT_STICKY;
    }

    private void startCommand(TrackingSession trackingSession) {
        // Either fine or coarse location permission is enough; without both, the start command is
        // dropped after a log line.
        final boolean locationPermissionGranted =
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                        || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);

        if (locationPermissionGranted) {
            trackingManager.start(trackingSession);
        } else {
            Timber.i("Permission denied.");
        }
    }

    private void stopCommand(String dataSourceId) {
        trackingManager.stop(dataSourceId);
    }

    private void checkCommand() {
        // No implementation
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackingBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Timber.i("onRebind");
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");

        // Queued commands are discarded and the worker looper quits before the manager is torn
        // down.
        serviceHandler.removeCallbacksAndMessages(null);
        looper.quit();

        trackingManager.removeListener();
        trackingManager.destroy();

        // Leaves the foreground and removes the notification, in case a task was still running.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Timber.d("onLowMemory");

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Timber.d("onTrimMemory");

        super.onTrimMemory(level);
    }

    @Override
    public boolean isTracked(String dataSourceId) {
        return trackingManager.isTracked(dataSourceId);
    }

    @Override
    public void addCallback(ServiceCallback serviceCallback, String dataSourceId) {
        trackingManager.addCallback(dataSourceId, serviceCallback);
    }

    @Override
    public void removeCallback(ServiceCallback serviceCallback, String dataSourceId) {
        trackingManager.removeCallback(dataSourceId, serviceCallback);
    }

    /**
     * Called by TrackingManager on each start attempt; showNotification turns repeat calls into
     * no-ops.
     */
    @Override
    public void onStart() {
        showNotification();
    }

    /**
     * Called when the last task stops. Clearing the notification lets the next start build and
     * post it again.
     */
    @Override
    public void onStop() {
        stopForeground(true);
        notification = null;
    }

    private void showNotification() {
        // The null check makes startForeground run once per tracking period. The notification is
        // marked ongoing so it stays in the shade while tracking runs.
        if (notification == null) {
            final String applicationName = Utils.getApplicationName(this, getApplicationContext().getPackageName());
            final String contentText = Utils.getLocalString("geotrackingIsTurnedOn", "Geotracking is turned on");

            notification = new Notification.Builder(this)
                    .setContentTitle(applicationName)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .build();

            notification.flags = Notification.FLAG_ONGOING_EVENT;

            startForeground(248, notification);
        }
    }

    public class TrackingBinder extends Binder {
        public TrackingClient getService() {
            // Return this service instance so clients can call public methods
            return TrackingService.this;
        }
    }

    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches the codes set in onStartCommand; any other code is only logged.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                startCommand((TrackingSession) msg.obj);
            } else if (msg.what == 200) {
                stopCommand((String) msg.obj);
            } else if (msg.what == 300) {
                checkCommand();
            } else {
                Timber.e("Unknown command: " + msg.what);
            }
        }
    }
}
