/*
 * Base for NotificationSupport implementations: it gives subclasses a Google Play Services
 * availability check, and unregistering goes through RegistrationIntentService.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrafen.snappii.gcm.RegistrationIntentService;

public abstract class AbstractNotificationSupport implements NotificationSupport {
    /**
     * True only for ConnectionResult.SUCCESS; every other status counts as unavailable, even one
     * the user could resolve by updating Play Services.
     */
    protected final boolean checkPlayServices(Context context) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public void unregister(Context context, @Nullable String senderId) {
        RegistrationIntentService.unregister(context, senderId);
    }
}
