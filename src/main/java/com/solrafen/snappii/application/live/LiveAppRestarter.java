/*
 * Builds intents that open the start activity as the root of a fresh task, with the app load
 * request attached as an extra. The request comes either from a module's stored request or from
 * one passed in.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.ui.activities.StartActivity;

public class LiveAppRestarter implements AppRestarter {
    @Override
    public Intent getRestartIntent(SnappiiAppModule snappiiAppModule) {
        Intent restart;
        // Takes the context from the application singleton, so the caller does not need to supply
        // one.
        Context applicationContext = SnappiiApplication.getContext();
        restart = new Intent(applicationContext, StartActivity.class);
        makeIntentForRestart(restart, snappiiAppModule);
        return restart;
    }

    public void makeIntentForRestart(Intent restart, SnappiiAppModule snappiiAppModule) {
        // NEW_TASK combined with CLEAR_TASK removes every activity already in the task before the
        // start activity opens, so the app restarts from an empty back stack.
        restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppLoadRequest.putExtra(restart, snappiiAppModule.getAppLoadRequest());
    }

    @Override
    public Intent forceStart(Context context, AppLoadRequest request) {
        // Uses the same flags and extra as makeIntentForRestart, but for a request that is not
        // held by a module.
        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppLoadRequest.putExtra(intent, request);
        return intent;
    }
}
