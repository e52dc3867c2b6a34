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
    private static final String TAG = "local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("local_notification", false))
            return;

        // The id is carried in the per-notification data URI
        int notificationId = Integer.parseInt(intent.getData().getQueryParameter("notificationId"));

        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

        // Creating a channel that exists already does nothing
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(
                new NotificationChannel(TAG, appName, NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(context, TAG)
                .setContentTitle(appName)
                .setContentText(intent.getStringExtra("msg"))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(TAG, notificationId, notification);
    }
}
