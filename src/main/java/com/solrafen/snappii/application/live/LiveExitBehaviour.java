/*
 * Exits the live app by finishing only the given activity.
 */
package com.solrafen.snappii.application.live;

import android.app.Activity;

import com.solrafen.snappii.application.ExitAppBehaviour;

class LiveExitBehaviour implements ExitAppBehaviour {

    @Override
    public void exit(Activity activity) {
        activity.finish();
    }
}
