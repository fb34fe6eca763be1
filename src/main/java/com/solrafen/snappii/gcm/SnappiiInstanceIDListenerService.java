/*
 * Re-registers for push notifications when the instance ID token is refreshed, using the app
 * module held by the application singleton.
 */
package com.solrafen.snappii.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;

public class SnappiiInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // registers anew as the app does at its start: its senders and its guid
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        // A refresh does nothing when the app module is not yet set or push notifications are
        // unsupported.
        if (appModule != null && appModule.getNotificationSupport().isSupportPushNotifications()) {
            appModule.getNotificationSupport().register(this, getString(R.string.senderId), appModule.getConfig().getAppId());
        }
    }
}
