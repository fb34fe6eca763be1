/*
 * Turns a push-message bundle into a system notification that opens NotificationViewActivity when
 * tapped. process reads the fields from the bundle and hands them to sendNotification.
 * sendNotification copies them into the activity intent, wraps it in a PendingIntent, builds the
 * notification with the app's icon and raw sound, and posts it through NotificationManager.
 */
package com.solrafen.snappii.gcm.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;

import timber.log.Timber;

class RegularPush implements PushMessage {

    @Override
    public void process(Context context, Bundle data) {
        String notificationId = data.getString("id");
        // Messages without an id are dropped with no notification; the other fields fall back to
        // empty strings, so a notification still posts when they are absent.
        if (notificationId == null) {
            return;
        }
        String message = data.getString("payload", "");
        String url = data.getString("url", "");
        String image = data.getString("image", "");

        Timber.i("Notification received (new API): " + message + ", id: " + notificationId + ", url: " + url + ", image: " + image);

        sendNotification(context, notificationId, message, url, image);
    }

    private void sendNotification(Context context, String notificationId, String message, String url, String image) {
        try {
            long when = System.currentTimeMillis();
            String packageName = context.getApplicationContext().getPackageName();
            CharSequence contentText = "Notification from " + Utils.getApplicationName(context, packageName);

            Intent notificationIntent = new Intent(context, NotificationViewActivity.class);
            notificationIntent.putExtra("text", message);
            notificationIntent.putExtra("id", notificationId);
            notificationIntent.putExtra("url", url);
            notificationIntent.putExtra("image", image);
            // The request code is the current epoch millis cast to int, so notifications posted at
            // different moments get separate PendingIntents, each keeping its own extras;
            // FLAG_ONE_SHOT lets each be sent only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when,
                    notificationIntent,  PendingIntent.FLAG_ONE_SHOT);
            Notification notification = NotificationBuilder.build(context,
                    R.drawable.notification_icon, contentText.toString(),
                    "Message Received".toString(), message,
                    Uri.parse("android.resource://" + packageName + "/raw/notification"), when,
                    contentIntent, true);

            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the millisecond-of-second field, from 0 to 999; a push at
            // 12:00:00.417 gets id 417, and a later push with the same value replaces it.
            mNM.notify(Calendar.getInstance().get(Calendar.MILLISECOND), notification);
        } catch (Exception e) {
            Timber.e(e, "Create notification (new version): ");
        }
    }
}
