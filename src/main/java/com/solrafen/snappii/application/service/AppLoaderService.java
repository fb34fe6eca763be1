/*
 * Started service that loads an app on a background thread. startService packs an AppLoadRequest
 * into the intent, and onStartCommand forwards it as message 100 to a handler bound to a
 * HandlerThread created in onCreate. Because of this, loads run one at a time, in arrival order,
 * off the main thread. doLoad builds a loader, runs init, prepareLoading and load in that order,
 * and posts a sticky success or error message on the EventBus. onDestroy drops queued loads and
 * quits the worker looper.
 */
package com.solrafen.snappii.application.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactoryImpl;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AppLoaderService extends Service {

    private static final String TAG = "AppLoaderService";
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(TAG + "_Worker");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Timber.i("Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification with this fixed id is cancelled on every start, before the intent is
        // checked.
        Utils.cancelNotification(this, 982375102);
        Timber.i("Service started");
        readFlags(flags);

        if (intent == null) {
            Timber.i("Service started with null intent. Stop.");
            // START_NOT_STICKY is returned on every path, so the system does not recreate the
            // service to resume a load after killing it.
            return START_NOT_STICKY;
        }
        if (AppLoadRequest.hasResult(intent)) {
            AppLoadRequest request = AppLoadRequest.extractResult(intent);
            Timber.i("Load app request: " + request);
            // startId travels in arg1, but handleMessage reads only what and obj.
            Message message = mServiceHandler.obtainMessage();
            message.what = 100;
            message.arg1 = startId;
            message.obj = request;
            mServiceHandler.sendMessage(message);
        } else {
            Timber.i("Service started with empty intent. Stop.");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread. An exception from any step, including load, ends up as a posted
     * load error rather than escaping the handler.
     */
    private void doLoad(AppLoadRequest request) {
        Timber.i("Service run");
        AppLoaderFactoryImpl appLoaderFactory = new AppLoaderFactoryImpl();

        AppLoader appLoader = appLoaderFactory.create(getApplicationContext(), NewSnappiiRequestor.getSharedInstance(), request);
        try {
            appLoader.init();
            appLoader.prepareLoading();
            // true asks the loader to include answer files.
            startLoading(appLoader, true);
        } catch (Exception e) {
            fireLoadError(appLoader, e);
        }
        Timber.i("doLoad finish");
    }

    /**
     * Only logs which redelivery or retry flags the system set; the flags do not change behaviour.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
            Timber.d("START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
            Timber.d("START_FLAG_RETRY");
        }
    }

    private void startLoading(AppLoader appLoader, boolean includeAnswerFiles) throws Exception {
        appLoader.load(includeAnswerFiles);
        fireAppLoaded(appLoader.getAppModule());
    }

    @Override
    public void onDestroy() {
        // Queued loads that have not started are discarded; quit then stops the worker thread
        // after any message it is currently handling.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceLooper.quit();
        Timber.i("Service destroyed");
        super.onDestroy();
    }

    private void fireLoadError(AppLoader appLoader, Exception exception) {
        Timber.e(exception);
        // Sticky posting lets a subscriber that registers after the load still receive the
        // outcome, including the module and the request that failed.
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(appLoader.getAppModule(), appLoader.getAppModule().getAppLoadRequest(), exception));
    }

    private void fireAppLoaded(SnappiiAppModule appModule) {
        EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(appModule));
    }

    public static void startService(Activity activity, AppLoadRequest request) {
        // The application context is used for the intent so it holds no reference to the calling
        // Activity.
        Intent intent = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        AppLoadRequest.putExtra(intent, request);
        activity.startService(intent);
    }

    public static void stopService(Activity activity) {
        activity.stopService(new Intent(activity.getApplicationContext(), AppLoaderService.class));
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 100, set in onStartCommand, carries a load request; anything else is
            // logged.
            if (msg.what == 100) {
                doLoad((AppLoadRequest) msg.obj);
            } else {
                Timber.e("Unknown command: " + msg.what);
            }
        }
    }
}
