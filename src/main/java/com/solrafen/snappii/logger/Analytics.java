/*
 * Keeps a static list of event loggers and forwards each logged event to every registered logger
 * in the order they were added.
 */
package com.solrafen.snappii.logger;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    private static final List<KitEventLogger> EVENT_LOGGERS = new ArrayList<>();

    public static void addEventLogger(KitEventLogger logger) {
        // Null loggers are rejected here, so logEvent never calls through a null entry.
        if (logger == null) {
            throw new NullPointerException("logger == null");
        }
        synchronized (EVENT_LOGGERS) {
            EVENT_LOGGERS.add(logger);
        }
    }

    public static void logEvent(KitEvent event) {
        for (KitEventLogger logger : EVENT_LOGGERS) {
            logger.logKitEvent(event);
        }
    }

}
