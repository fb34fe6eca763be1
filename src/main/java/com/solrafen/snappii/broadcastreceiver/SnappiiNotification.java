/*
 * Wraps a NotificationCompat notification so callers configure it through the nested Builder, then
 * show and cancel it through the system NotificationManager under one integer ID. Builder forwards
 * title, text, ongoing flag, indeterminate progress, actions and auto-cancel to the
 * support-library builder. Its build() adds a sound from the app's raw notification resource
 * before constructing the wrapper. The constructor's init step fixes the ID and small icon once,
 * so show() can be called again to update the same notification. isShown only tracks show() and
 * cancel() calls made through this object, not removal by the user or by auto-cancel.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.snappii_corp.task_manager.R;

import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class SnappiiNotification {

    private int notificationID;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context context;
    private boolean isShown = false;

    private SnappiiNotification(Context context, NotificationCompat.Builder builder, Integer notificationId) {
        this.context = context;
        mBuilder = builder;
        init(notificationId);
    }

    private void init(Integer notificationId) {
        // A caller-supplied ID from Builder.setNotificationId takes precedence, letting another
        // notification built with the same ID replace this one.
        if (notificationId == null) {
            // Sets an ID for the notification, so it can be updated
            notificationID = new AtomicInteger(0).incrementAndGet();
        } else {
            notificationID = notificationId;
        }

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder.setSmallIcon(R.drawable.notification_icon);
    }

    public void show() {
        Timber.d("Show notification");
        // Notifying with an ID that is already posted replaces that notification instead of adding
        // a second one.
        mNotificationManager.notify(notificationID, mBuilder.build());
        isShown = true;
    }

    public void cancel() {
        Timber.d("Cancel notification");
        mNotificationManager.cancel(notificationID);
        isShown = false;
    }

    public boolean isShown() {
        return isShown;
    }

    public static class Builder {
        private Context context;
        private final NotificationCompat.Builder builder;
        /**
         * Boxed so that null means no ID was set, leaving init to choose one.
         */
        private Integer notificationId;

        public Builder(Context context) {
            this.context = context;
            this.builder = new NotificationCompat.Builder(context);
        }

        public Builder setTitle(String title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            this.builder.setContentText(message);
            return this;
        }

        public Builder ongoing(boolean isOngoing) {
            this.builder.setOngoing(isOngoing);
            return this;
        }

        public Builder indeterminateProgress() {
            // A max of 0, progress of 0 and the indeterminate flag together show an animated bar
            // with no fraction.
            this.builder.setProgress(0, 0, true);
            return this;
        }

        public Builder addAction(NotificationCompat.Action action) {
            this.builder.addAction(action);
            return this;
        }

        public Builder dismissOnTap(boolean isDismissAvailable) {
            this.builder.setAutoCancel(isDismissAvailable);
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public SnappiiNotification build() {
            this.builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/notification"));
            return new SnappiiNotification(context, builder, this.notificationId);
        }

    }

}
