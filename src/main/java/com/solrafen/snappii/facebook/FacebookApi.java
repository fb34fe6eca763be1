/*
 * Facebook SDK access the app calls: one method to initialize it, one to report app activation.
 */
package com.solrafen.snappii.facebook;

import android.app.Application;
import android.content.Context;

public interface FacebookApi {

    void init(Context context);

    void activateApp(Application application);
}
