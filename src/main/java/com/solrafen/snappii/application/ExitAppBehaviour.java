/*
 * Contract for how an app exits, given the current activity.
 */
package com.solrafen.snappii.application;

import android.app.Activity;

public interface ExitAppBehaviour {
    void exit(Activity activity);
}
