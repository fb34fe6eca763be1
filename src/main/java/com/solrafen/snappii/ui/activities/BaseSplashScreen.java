/*
 * Splash activity that starts AppLoaderService with a load request and waits on the EventBus for
 * the outcome. The request comes from the launching intent when it carries one; otherwise it names
 * the app id from resources. Subscriptions are live only between onStart and onStop, and both
 * outcome messages are sticky, so one posted while the activity was stopped arrives on the next
 * registration. On success the activity initialises offline mode, clears forms, registers push
 * notifications when they are supported and opens TabBottomAppActivity. On failure it shows the
 * message with Retry and Cancel.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.StartupManager;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;
import timber.log.Timber;

/**
 * Loads the app (the request it was started with, else the bundled app) through {@link AppLoaderService}, then opens
 * the main activity with the loaded app, or shows why loading failed. A file it was opened with goes on to the main
 * activity in the "intent" extra.
 */
public class BaseSplashScreen extends RxPermissionDispatcherActivity {
    private AppLoadRequest request;
    /**
     * Keeps onStart from starting a second load while one is running; only a load error clears it.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Stores the display's size on the application before any loading starts.
        Rect windowRect = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(windowRect);
        SnappiiApplication.getInstance().setWindowRect(windowRect);

        // Without a request in the intent, the app whose id is in the integer resource appDbId is
        // loaded.
        request = AppLoadRequest.hasResult(getIntent())
                ? AppLoadRequest.extractResult(getIntent())
                : new AppLoadRequest(getResources().getInteger(R.integer.appDbId), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here also delivers any sticky outcome that was posted while the activity was
        // stopped.
        EventBus.getDefault().register(this);
        if (!loading) {
            startLoading();
        }
    }

    @Override
    protected void onStop() {
        // Once unregistered, outcomes that happen while stopped wait as sticky events.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void startLoading() {
        loading = true;
        // Shows the spinner and hides any earlier error text, which is needed when retrying after
        // a failure.
        findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_message).setVisibility(View.GONE);
        Timber.i("Loading app %s", request);
        AppLoaderService.startService(this, request);
    }

    /**
     * Runs on the main thread; being sticky, it also receives a result that was posted before this
     * activity registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAppLoaded(BusMessages.AppLoadedMessage message) {
        // Removing the sticky event keeps it from being delivered again on the next registration
        // or to another subscriber.
        EventBus.getDefault().removeStickyEvent(message);
        // The loader service is stopped on both outcomes, success and error.
        AppLoaderService.stopService(this);
        OfflineModeManager.getInstance().init();
        SnappiiApplication.getFormManager().clear();
        // push notifications: the app's own sender and the app's guid (the definition's appId)
        NotificationSupport notificationSupport = message.appModule.getNotificationSupport();
        if (notificationSupport.isSupportPushNotifications()) {
            // Registers with the senderId string resource and the app id from the loaded app's
            // config.
            notificationSupport.register(this, getString(R.string.senderId), message.appModule.getConfig().getAppId());
        }

        Intent intent = new Intent(this, TabBottomAppActivity.class);
        // When StartupManager treats the launching intent as a custom startup, the whole intent is
        // passed on under the "intent" extra for the main activity.
        if (StartupManager.isCustomStartup(getIntent())) {
            intent.putExtra("intent", getIntent());
        }
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAppLoadError(BusMessages.AppLoadError error) {
        EventBus.getDefault().removeStickyEvent(error);
        AppLoaderService.stopService(this);
        // Clearing loading lets the next onStart start a new load if the activity is stopped and
        // started again before the user chooses.
        loading = false;
        // Uses the exception's text when there is one, else the appLoadErrorMessage string
        // resource.
        String message = error.exception != null && StringUtils.isNotBlank(error.exception.getMessage())
                ? error.exception.getMessage() : getString(R.string.appLoadErrorMessage);

        findViewById(R.id.splash_progress).setVisibility(View.GONE);
        TextView messageView = (TextView) findViewById(R.id.splash_message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);

        // The dialog can't be cancelled, so the user must pick Retry, which calls startLoading
        // again, or Cancel, which finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertErrorTitle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.retryButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLoading();
                    }
                })
                .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
