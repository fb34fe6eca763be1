/*
 * On token refresh, restarts RegistrationIntentService without extras, so it logs an error and
 * returns without registering.
 */
package com.solrafen.snappii.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SnappiiInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
