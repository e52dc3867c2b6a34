package com.galvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.android.billingclient.api.StandInStore;
import com.galvarex.notifications.LocalNotifications;
import com.galvarex.notifications.LocalNotificationsTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: plays Unity's part, calling the plug-in as a game would. Each message that
 * the game object receives is printed as it comes. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;

    // The store console's part: what is on sale
    StandInStore.addProduct(AndroidStoreTest.product("coins_100", "inapp"));
    StandInStore.addProduct(AndroidStoreTest.product("coins_500", "inapp"));
    StandInStore.addProduct(AndroidStoreTest.product("no_ads", "inapp"));
    StandInStore.addProduct(AndroidStoreTest.product("season_pass", "subs"));

    AndroidStore store = new AndroidStore();
    // "GameStore" is the object name every message printed below is sent to.
    store.Init(true, "GameStore");
    store.RequestProductInfo(
        new String[] {"coins_100", "coins_500", "no_ads"}, new String[] {"season_pass"});
    store.Purchase("coins_100", false);
    store.QueryPurchases();
    store.Acknowledge("unknown-token", "coins_100", "GPA.1");
    store.Consume("unknown-token", "coins_100", "GPA.1");
    System.out.println("Verify: "
        + store.Verify("{\"productId\":\"coins_100\"}", "bm90IHNpZ25lZA==", StandInStore.publicKey()));
    store.Cleanup();

    LocalNotifications notifications = new LocalNotifications();
    System.out.println("Initialise: " + notifications.Initialise());
    // Delays are in milliseconds, here one minute and one hour from now, for ids 1 and 2 with code
    // 0.
    notifications.ScheduleNotification(1, 0, 60000, "Your energy is full");
    // The doubled backslash puts a literal backslash-u escape in the message. As
    // LocalNotificationsTest checks, the posted text shows the character itself.
    notifications.ScheduleNotification(2, 0, 3600000, "Daily reward \\u2605 is ready");

    // Android fires the alarms when their time comes
    LocalNotificationsTest.fireAlarms(shadowOf(activity.getSystemService(AlarmManager.class)));

    // fireAlarms fires both alarms at once whatever their delays, so both notifications are shown
    // here.
    NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
    printShown("Shown", notificationManager);
    // Cancelling id 1 leaves only id 2 shown, and cancelling all then leaves none.
    notifications.CancelNotification(1);
    printShown("After cancelling 1", notificationManager);
    notifications.CancelAllNotifications();
    printShown("After cancelling all", notificationManager);
  }

  /**
   * Prints each active notification as tag, id and text under the heading, in the order the
   * manager returns them.
   */
  private static void printShown(String heading, NotificationManager notificationManager) {
    System.out.println(heading + ":");
    for (StatusBarNotification note : notificationManager.getActiveNotifications()) {
      System.out.println("  " + note.getTag() + " " + note.getId() + ": "
          + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }
}
