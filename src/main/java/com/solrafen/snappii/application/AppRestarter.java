/*
 * Contract for building intents that restart an app module or force-start a load request.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;

public interface AppRestarter {
    Intent getRestartIntent(SnappiiAppModule snappiiAppModule);

    Intent forceStart(Context context, AppLoadRequest request);
}
