/*
 * Handles an app-update push for the running app. The app module's id must match the bundle's
 * appId. The app must also be deployed, or be a development app owned by the logged-in user. When
 * both hold, it posts a sticky RefreshAppRequestEvent and shows a notification. The notification's
 * OK action restarts the app through the module's app restarter with an update load request. A
 * parse failure or any other exception is logged, and then neither the event nor the notification
 * is produced.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class UpdatePush implements PushMessage {

    private static final String TAG = "UpdatePush";

    @Override
    public void process(Context context, Bundle data) {
        try {
            // A missing appId becomes -1; a missing appVersion makes parseLong throw, which the
            // catch below logs.
            long appId = Long.parseLong(data.getString("appId", "-1"));
            String appType = data.getString("appType");
            ConfigVersion updateVersion = new ConfigVersion(Long.parseLong(data.getString("appVersion")));

            // Any appType other than "dev", including null, is treated as deployed.
            boolean isDev = "dev".equals(appType);
            // 0 for development apps, 2 for deployed ones
            int mode = isDev ? 0 : 2;
            String appName = data.getString("appName", "");
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            // Development updates need ownership; deployed ones need only the matching app id.
            if (appModule != null && appModule.getAppId() == appId
                    && (isAppOwner(appModule) || mode == 2)) {
                // The event is posted before the notification is shown.
                sendEvent(appId, updateVersion, mode, appName);
                sendNotification(context, appId, appType, updateVersion, mode, appName);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Compares the logged-in user's numeric ID as a string with the config's user id, so 42
     * matches "42" but not "042". Missing user info or config gives false.
     */
    private boolean isAppOwner(SnappiiAppModule appModule) {
        UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();
        if (userInfo == null) {
            return false;
        }
        Config config = appModule.getConfig();
        if (config == null) {
            return false;
        }
        String userId = config.getUserId();
        return String.valueOf(userInfo.getID()).equals(userId);
    }

    private void sendNotification(Context context, long appId, String appType, ConfigVersion version, int mode, String appName) {
        Timber.d(String.format(Locale.getDefault(), "appId: %d App type: %s %s", appId, appType, version));
        new SnappiiNotification.Builder(context).setNotificationId(982375102)
                .setTitle(Utils.getLocalString(context, "refreshNotificationAlertMessage",
                        R.string.refreshNotificationAlertMessage, appName))
                .setMessage(Utils.getLocalString(context, "refreshNotificationDialogMessage",
                        R.string.refreshNotificationDialogMessage, appName))
                .addAction(new NotificationCompat.Action(0,
                        Utils.getLocalString(context, "okButton", R.string.okButton), createUpdateAppPendingIntent(context, appId, mode)))
                .dismissOnTap(true)
                .build()
                .show();
    }

    private static PendingIntent createUpdateAppPendingIntent(Context context, long appId, int mode) {
        Intent intent = createUpdateAppIntent(context, appId, mode);
        // FLAG_CANCEL_CURRENT replaces an existing matching pending intent so the newest appId and
        // mode are used, and FLAG_ONE_SHOT allows it to fire once.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Builds the restart intent from a load request for this app and mode with update checking
     * left on; the application context must be a SnappiiApplication for the cast.
     */
    public static Intent createUpdateAppIntent(Context context, long appId, int mode) {
        AppLoadRequest request = new AppLoadRequest(appId, mode);
        request.setUpdateState(1);
        request.setBranchSelected(true);
        request.setNotCheckUpdate(false);
        return ((SnappiiApplication) context.getApplicationContext()).getAppModule().getAppRestarter().forceStart(context, request);
    }

    private void sendEvent(long appId, ConfigVersion version, int mode, String appName) {
        // A sticky post keeps the latest event of this class for subscribers that register later.
        EventBus.getDefault().postSticky(new BusMessages.RefreshAppRequestEvent(appId, mode, version, appName));
    }
}
