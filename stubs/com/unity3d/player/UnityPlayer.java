// Stand-in for Unity's player class, which no registry here serves: only what the plug-in calls.
// The messages that would reach the game's objects are kept, in order, and printed.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

  /** The game's activity; Unity sets it before the game calls the plug-in. */
  public static Activity currentActivity;

  /** Every message sent, in order: {gameObject, methodName, message}. */
  public static final List<String[]> messages = new ArrayList<>();

  /**
   * Unity delivers this to the named game object's method; this stub only records and prints it.
   */
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    messages.add(new String[] {gameObject, methodName, message});
    System.out.println(gameObject + "." + methodName + " " + message);
  }
}
