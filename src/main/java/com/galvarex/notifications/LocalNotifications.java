package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one set of ids per instance; only ids scheduled since the last Initialise can be
 * bulk-cancelled.
 */
public class LocalNotifications {
    private static final String TAG = "UnityLocalNotifications";

    private static final String CHANNEL_NAME_STRING = "channel_name_";
    private static final String CHANNEL_DESC_STRING = "channel_desc_";


    private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";

    // Android services
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    // Internal management
    private HashSet<Integer> pendingNotifications;

    /**
     * Setup Local Notifications.  Call from the Unity Player.
     *
     * @return true if the alarm and notification services are available
     */
    public boolean Initialise() {
        Log.d(TAG, "Initialising notes");

        // Create a system to keep track of unsent notifications
        pendingNotifications = new HashSet<>();

        // Get references to Android System Services
        alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        return (null != alarmManager && null != notificationManager);
    }

    /**
     * Cancels notification by ID.  Call from the Unity Player.
     *
     * @param notificationId id of the notification to cancel
     */
    public void CancelNotification(int notificationId) {
        // Both services and the pending set are assigned only in Initialise, so this guard also
        // keeps the set from being used before it exists.
        if (null == alarmManager || null == notificationManager) {
            return;
        }

        // Get a reference to the current application Context
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // Get a reference to the Broadcast Receiver (to be invoked by the alarmManager)
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);

        // Remove the notification from the list of notifications we need to raise
        pendingNotifications.remove(notificationId);

        // Reconstruct the intent data to retrieve the pending Intent
        notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + notificationId));

        // Retrieve the pending intent (for use in the cancel action)
        // Note: NO_CREATE returns null if no matching pending intent exists
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        // Cancel the pending alarm, if one exists
        if (null != pendingIntent) {

            alarmManager.cancel(pendingIntent);

            Log.d(TAG, "Canceled Nofitification " + notificationId);
        }

        // Cancel any currently active notifications with this id
        notificationManager.cancel("local_notification", notificationId);

    }

    /**
     * Cancels all notifications.  Call from the Unity Player.
     */
    public void CancelAllNotifications() {
        if (null == alarmManager || null == notificationManager)
            return;

        // Get a reference to the current application Context
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // Get a reference to the Broadcast Receiver (to be invoked by the alarmManager)
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);

        int canceledCount = 0;

        // Cancel the currently active push notification
        notificationManager.cancel("push", 10000);

        // for each notification pending, cancel via the alarmManager and notificationManager
        for (Integer pnId : pendingNotifications) {

            // Reconstruct the intent data to remove the correct pending broadcast
            notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + pnId));

            // Look up the pending broadcast
            // Note: NO_CREATE returns null if no matching pending intent exists
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            if (null != pendingIntent) {
                // Cancel the pending alarm
                alarmManager.cancel(pendingIntent);
                canceledCount++;
            }

            // Remove any sent notifications with the same ID
            notificationManager.cancel("local_notification", pnId);
        }

        // Clear the list of all pending notifications
        pendingNotifications.clear();

        Log.d(TAG, "Canceled " + canceledCount + " Notifications");
    }

    public void ScheduleNotification(int notificationId, int notificationCode, long delayInMs, String message) {
        Log.d(TAG, "Scheduling... Nofitification " + notificationCode);

        // Can't schedule a notification if the Android Services are not in place.
        if (null == alarmManager || null == notificationManager)
            return;

        // If the notificationId is not explicit, then set it to the generated code
        if (notificationId < 0) {
            notificationId = notificationCode;
        }

        // Check for unicode escaped sequences in the string message
        Pattern unicodePattern = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
        Matcher m = unicodePattern.matcher(message);
        List<MatchResult> results = new ArrayList<>();

        while (m.find())
            results.add(m.toMatchResult());

        if (results.size() > 0) {
            StringBuilder sb = new StringBuilder(message);

            // reverse the order of the results (for replace)
            Collections.reverse(results);

            for (MatchResult res : results) {
                sb.replace(res.start(), res.end(), String.valueOf(Character.toChars(Integer.parseInt(res.group(1), 16))));
            }

            message = sb.toString();
        }

        // Get a reference to the current application Context
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();

        // Intent for the Broadcast Receiver (to be invoked by the alarmManager)
        Intent notificationIntent = new Intent(applicationContext, NotificationReceiver.class);

        // Per-notification data URI so each id gets its own pending intent
        notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + notificationId));

        // Add the flag and message to the intent
        notificationIntent.putExtra("local_notification", true);
        notificationIntent.putExtra("msg", message);

        // Encapsulate the intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                applicationContext,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Add the notification to the pending list
        pendingNotifications.add(notificationId);

        // Use the alarm manager to set the timed alarm
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayInMs, pendingIntent);

        Log.d(TAG, "Scheduled Notification " + notificationId);
    }
}
