/*
 * Selects a PushMessage for an incoming GCM bundle by its "type" value and runs it, returning
 * whether a handler was found.
 */
package com.solrafen.snappii.gcm.messages;

import android.content.Context;
import android.os.Bundle;

public class GcmMessageHandler {

    public static boolean processMessage(Context context, String from, Bundle data) {
        PushMessage message = getMessageProcessor(from, data);
        if (message != null) {
            message.process(context, data);
            return true;
        } else {
            return false;
        }
    }

    private static PushMessage getMessageProcessor(String from, Bundle data) {
        PushMessage message;
        // A missing type defaults to "", which falls to RegularPush; only "service" messages can
        // yield null, through the factory.
        String type = data.getString("type","");
        switch (type) {
            case "service":
                message = ServiceMessagesFactory.fromType(data.getString("serviceType"));
                break;
            default:
                message = new RegularPush();
                break;
        }
        return message;
    }

}
