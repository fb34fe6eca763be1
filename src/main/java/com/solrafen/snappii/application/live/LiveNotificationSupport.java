/*
 * Registers for push messages only when Play services are available, once with the given sender id
 * and once with the sender id taken from resources.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.AbstractNotificationSupport;
import com.solrafen.snappii.gcm.RegistrationIntentService;

class LiveNotificationSupport extends AbstractNotificationSupport {

    @Override
    public void register(Context context, String senderId, String host) {
        // If the check fails, both registrations are skipped. The two calls differ only in the
        // sender id and the last argument, which is 0 and then 1.
        if (checkPlayServices(context)) {
            RegistrationIntentService.start(context,
                    senderId,
                    host,
                    0);

            RegistrationIntentService.start(context,
                    context.getString(R.string.serviceSenderId),
                    host,
                    1);
        }
    }

    @Override
    public boolean isSupportPushNotifications() {
        return true;
    }
}
