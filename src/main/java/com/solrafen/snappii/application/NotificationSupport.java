/*
 * Contract for registering push notifications with a sender id and host, unregistering, and
 * reporting support.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.support.annotation.Nullable;

public interface NotificationSupport {
    void register(Context context, String senderId, String host);

    void unregister(Context context, @Nullable String senderId);

    boolean isSupportPushNotifications();
}
