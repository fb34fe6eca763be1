/*
 * Handles one kind of push message, given a context and the message's data bundle.
 */
package com.solrafen.snappii.gcm.messages;

import android.content.Context;
import android.os.Bundle;

public interface PushMessage {

    void process(Context context, Bundle data);
}
