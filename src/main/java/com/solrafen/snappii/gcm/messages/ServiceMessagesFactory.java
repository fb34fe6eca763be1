/*
 * Maps a service message's serviceType to its handler; unknown types return null, which the caller
 * reports as unprocessed.
 */
package com.solrafen.snappii.gcm.messages;

public class ServiceMessagesFactory {

    static PushMessage fromType(String messageType) {
        switch (messageType) {
            case "update":
                return new UpdatePush();
            case "subscriptionchanged":
                return new SubscriptionPush();
            default:
                return null;
        }
    }

}
