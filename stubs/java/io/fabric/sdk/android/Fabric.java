// Stand-in for Fabric: starts nothing remote; its kits (Crashlytics, Answers stand-ins) only write to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "Started with " + kits.length + " kit(s), logging only");
        return new Fabric();
    }
}
