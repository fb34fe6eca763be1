package com.solrafen.snappii.facebook;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

public final class FacebookApiFactory {

    private static final FacebookApi API = new NoFacebookApi();

    private FacebookApiFactory() {
    }

    public static FacebookApi getApi() {
        return API;
    }

    /**
     * The Facebook SDK is not part of this build: nothing is sent and no user is ever logged in.
     */
    private static class NoFacebookApi implements FacebookApi {

        @Override
        public void init(Context context) {
            Timber.d("Facebook SDK is not available");
        }

        @Override
        public void activateApp(Application application) {
        }
    }
}
