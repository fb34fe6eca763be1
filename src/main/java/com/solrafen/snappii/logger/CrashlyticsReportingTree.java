/*
 * Timber tree that sends info, warning, error and assert messages to the Crashlytics log, and also
 * reports the throwable as a non-fatal exception for error-level messages only.
 */
package com.solrafen.snappii.logger;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Crashlytics reporting Timber tree
 */
public class CrashlyticsReportingTree extends Timber.DebugTree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Don't log verbose and debug messages
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }
        Crashlytics.log(priority, tag, message);
        if ((t != null) && (priority == Log.ERROR)) {
            Crashlytics.logException(t);
        }
    }
}
