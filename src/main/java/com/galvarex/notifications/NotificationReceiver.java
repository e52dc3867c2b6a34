/*
 * Runs when a scheduled alarm's broadcast arrives. It reads the id from the intent's data URI and
 * the text from the msg extra, and makes sure the channel exists. It then posts an auto-cancelling
 * notification titled with the app's label and showing the app's icon.
 */
package com.galvarex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a local notification when the alarm set by LocalNotifications.ScheduleNotification fires.
 * It is posted under the tag and id that LocalNotifications cancels.
 */
public class NotificationReceiver extends BroadcastReceiver {
    // The intent's flag, the channel id and the tag that LocalNotifications cancels
    private static final String LOCAL_NOTIFICATION = "local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that lack the flag are dropped, so other intents reaching this receiver post
        // nothing.
        if (!intent.getBooleanExtra(LOCAL_NOTIFICATION, false))
            return;

        // The id is carried in the per-notification data URI
        int notificationId = Integer.parseInt(intent.getData().getQueryParameter("notificationId"));

        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

        // Creating a channel that exists already does nothing
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before a notification is built for its id; the app's label serves
        // as the channel's visible name.
        notificationManager.createNotificationChannel(
                new NotificationChannel(LOCAL_NOTIFICATION, appName, NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(context, LOCAL_NOTIFICATION)
                .setContentTitle(appName)
                .setContentText(intent.getStringExtra("msg"))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .build();

        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding a second one.
        notificationManager.notify(LOCAL_NOTIFICATION, notificationId, notification);
    }
}
