/*
 * Receives each event that Analytics.logEvent forwards to registered loggers.
 */
package com.solrafen.snappii.logger;

public interface KitEventLogger {

    void logKitEvent(KitEvent event);

}
