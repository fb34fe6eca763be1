/*
 * Stores live-app user info through the base settings provider under the key liveUserInfo.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AbstractSettingsUserCredentialsProvider;

class LiveAppCredentialsProvider extends AbstractSettingsUserCredentialsProvider {

    @Override
    protected String getUserInfoKey() {
        return "liveUserInfo";
    }
}
