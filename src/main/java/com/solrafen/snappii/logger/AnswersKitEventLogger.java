/*
 * Adapts KitEvent objects to Answers custom events: create rejects a missing Answers instance,
 * logKitEvent converts each event and sends it, and any failure during conversion or sending is
 * caught and reported through Timber rather than thrown to the caller.
 */
package com.solrafen.snappii.logger;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

import timber.log.Timber;

/**
 * Logs events using Fabric Answers.
 */
public class AnswersKitEventLogger implements KitEventLogger {

    private final Answers answers;

    private AnswersKitEventLogger(Answers answers) {
        this.answers = answers;
    }

    public static KitEventLogger create(Answers answers) {
        if (answers == null) {
            throw new NullPointerException("Answers must be initialized before logging kit events");
        }
        return new AnswersKitEventLogger(answers);
    }

    @Override
    public void logKitEvent(KitEvent event) {
        if (event == null) {
            return;
        }
        try {
            CustomEvent customEvent = toCustomEvent(event);
            answers.logCustom(customEvent);
        } catch (Throwable e) {
            Timber.e(e);
        }
    }

    private CustomEvent toCustomEvent(KitEvent event) {
        String eventName = event.getEventName();
        Map<String, Object> attributes = event.getAttributes();
        CustomEvent customEvent = new CustomEvent(eventName);
        // Only String and Number values are copied; attributes of any other type, including null
        // values, are skipped without notice.
        for (String key : attributes.keySet()) {
            Object value = attributes.get(key);
            if (value instanceof String) {
                customEvent.putCustomAttribute(key, (String) value);
            } else if (value instanceof Number) {
                customEvent.putCustomAttribute(key, (Number) value);
            }
        }
        return customEvent;
    }
}
