/*
 * Holds an event name and a mutable attribute map that loggers in this package read when the event
 * is dispatched.
 */
package com.solrafen.snappii.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for custom events passed to kit event loggers.
 */
public abstract class KitEvent {

    private final String eventName;
    private final Map<String, Object> attributes = new HashMap<>();

    public KitEvent(String eventName) {
        this.eventName = eventName;
    }

    public KitEvent putAttribute(String key, String value) {
        // A repeated key replaces the earlier value; returning this lets calls be chained.
        attributes.put(key, value);
        return this;
    }

    String getEventName() {
        return eventName;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

}
