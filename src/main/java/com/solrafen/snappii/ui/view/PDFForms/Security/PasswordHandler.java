package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

/**
 * Asks for the password of a protected PDF document.
 */
public interface PasswordHandler {

    void execute(Context context, Callback callback);

    interface Callback {
        void cancelled();
    }
}
