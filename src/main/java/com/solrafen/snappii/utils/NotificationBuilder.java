package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationBuilder {

    /**
     * The text is set both as the content text and as the big text, so the expanded notification
     * shows all of it. when is in milliseconds since the epoch.
     */
    public static Notification build(Context context, int icon, String tickerText, String title, String text,
                                     Uri sound, long when, PendingIntent contentIntent, boolean autoCancel) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSound(sound)
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel)
                .build();
    }
}
