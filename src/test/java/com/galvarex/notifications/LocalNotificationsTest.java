/*
 * Checks LocalNotifications through Robolectric's alarm and notification shadows. A schedule call
 * must set an alarm at the current time plus the delay. Only firing that alarm, which delivers the
 * broadcast to NotificationReceiver, posts the notification. Each test gives UnityPlayer a new
 * activity and takes both managers from it. Every test except the last calls Initialise before
 * scheduling.
 */
package com.galvarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The notification calls, made as Unity makes them; the manifest joins the receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

  private final LocalNotifications notifications = new LocalNotifications();
  private ShadowAlarmManager alarms;
  private NotificationManager notificationManager;

  @Before
  public void setUp() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    notificationManager = activity.getSystemService(NotificationManager.class);
  }

  /** Fires every scheduled alarm, as Android does when its time comes. */
  public static void fireAlarms(ShadowAlarmManager alarms) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      alarms.fireAlarm(alarm);
    }
    // Broadcasts run on the main looper, so idling it runs NotificationReceiver before the caller
    // reads the shown notifications.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The shown notifications, as "tag id text;", in order of id. */
  private String shown() {
    // Keyed by id in a TreeMap, so the result doesn't depend on the order the manager returns.
    TreeMap<Integer, String> shown = new TreeMap<>();
    for (StatusBarNotification note : notificationManager.getActiveNotifications()) {
      shown.put(note.getId(), note.getTag() + " " + note.getId() + " "
          + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + ";");
    }
    return String.join("", shown.values());
  }

  @Test
  public void initialiseFindsTheServices() {
    assertTrue(notifications.Initialise());
  }

  @Test
  public void scheduledNotificationIsShownWhenItsAlarmFires() {
    notifications.Initialise();
    long before = System.currentTimeMillis();
    // The doubled backslash puts a literal escape sequence in the message. The assert after firing
    // expects the real characters, so the escapes are turned into characters before posting.
    notifications.ScheduleNotification(7, 0, 60000, "Hello \\u263A, \\u00e9clair");
    long triggerAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    // The trigger is wall-clock time, 60000 ms after some moment between before and now.
    assertTrue(triggerAt >= before + 60000 && triggerAt <= System.currentTimeMillis() + 60000);
    // Nothing is shown until the alarm fires.
    assertEquals("", shown());

    fireAlarms(alarms);
    // The tag is the receiver's fixed local_notification, and the id is the one scheduled.
    assertEquals("local_notification 7 Hello \u263A, \u00e9clair;", shown());
  }

  @Test
  public void negativeIdTakesTheCode() {
    notifications.Initialise();
    // An id of -1 with code 42 is posted as id 42, so a negative id makes the code the
    // notification's id.
    notifications.ScheduleNotification(-1, 42, 1000, "Code");
    fireAlarms(alarms);
    assertEquals("local_notification 42 Code;", shown());
  }

  @Test
  public void cancelNotificationRemovesOnlyThatOne() {
    notifications.Initialise();
    notifications.ScheduleNotification(1, 0, 1000, "One");
    notifications.ScheduleNotification(2, 0, 1000, "Two");
    fireAlarms(alarms);
    // Ids 3 and 4 have alarms set but are not shown yet. The cancels below therefore cover a shown
    // notification (1) and a pending alarm (3).
    notifications.ScheduleNotification(3, 0, 1000, "Three");
    notifications.ScheduleNotification(4, 0, 1000, "Four");

    notifications.CancelNotification(1);
    notifications.CancelNotification(3);
    // Cancelling 1 removed it from view at once.
    assertEquals("local_notification 2 Two;", shown());
    fireAlarms(alarms);
    // Only 4 appears after firing again, so cancelling 3 also removed its alarm. Cancelled 1 did
    // not come back either.
    assertEquals("local_notification 2 Two;local_notification 4 Four;", shown());
  }

  @Test
  public void cancelAllRemovesEveryScheduledOne() {
    notifications.Initialise();
    notifications.ScheduleNotification(1, 0, 1000, "One");
    fireAlarms(alarms);
    notifications.ScheduleNotification(2, 0, 1000, "Two");

    notifications.CancelAllNotifications();
    assertEquals("", shown());
    // CancelAllNotifications clears both the shown notifications and the pending alarms.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void scheduleBeforeInitialiseSetsNoAlarm() {
    notifications.ScheduleNotification(1, 0, 1000, "One");
    // Without Initialise, scheduling sets no alarm and does not throw.
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
