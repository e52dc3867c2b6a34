/*
 * Forwards the store's results to Unity. Every public callback passes its own name and arguments
 * to Send. Send packs the arguments into one JSON array string and hands it to UnitySendMessage.
 * The only state is the receiving object's name, fixed at construction. Callbacks may come in any
 * order, and each one produces exactly one message.
 */
package com.galvarex;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

/**
 * Sends the results of an AndroidStore to the Unity game object given in AndroidStore.Init. Each
 * method sends a Unity message of its own name, whose one string is the JSON array of the method's
 * arguments in order: a String as a JSON string, an ArrayHolder as a nested JSON array.
 */
public class AndroidStoreInterface {

  // Name of the Unity game object that receives the messages
  private final String gameObject;

  /**
   * @param gameObject Unity Game Object that should receive information
   * @param store The store whose results are sent
   */
  public AndroidStoreInterface(String gameObject, AndroidStore store) {
    this.gameObject = gameObject;
  }

  public void OnIAPSupported() {
    Send("OnIAPSupported");
  }

  public void OnIAPNotSupported() {
    Send("OnIAPNotSupported");
  }

  public void OnSubsSupported() {
    Send("OnSubsSupported");
  }

  public void OnSubsNotSupported() {
    Send("OnSubsNotSupported");
  }

  /**
   * Each holder becomes one nested array, read by position: index 0 holds the in-app products'
   * JSON strings and index 1 the subscriptions'.
   */
  public void ProductInfoReceived(ArrayHolder inApp, ArrayHolder subs) {
    Send("ProductInfoReceived", inApp, subs);
  }

  public void ProductInfoFailed(String reason) {
    Send("ProductInfoFailed", reason);
  }

  public void PurchaseSuccess(String purchaseData, String purchaseSignature) {
    Send("PurchaseSuccess", purchaseData, purchaseSignature);
  }

  public void PurchasePending(String purchaseData, String purchaseSignature) {
    Send("PurchasePending", purchaseData, purchaseSignature);
  }

  public void PurchaseFailed(String reason) {
    Send("PurchaseFailed", reason);
  }

  /**
   * The six holders become nested arrays 0 to 5. The owned purchases come first and the pending
   * ones second, each group as ids, data and signatures, so Unity must read them by index.
   */
  public void PurchaseInfoReceived(
      ArrayHolder purchasedIds,
      ArrayHolder purchasedData,
      ArrayHolder purchasedSigs,
      ArrayHolder pendingPurchasedIds,
      ArrayHolder pendingPurchasedData,
      ArrayHolder pendingPurchasedSigs) {
    Send(
        "PurchaseInfoReceived",
        purchasedIds,
        purchasedData,
        purchasedSigs,
        pendingPurchasedIds,
        pendingPurchasedData,
        pendingPurchasedSigs);
  }

  public void PurchaseInfoFailed(String reason) {
    Send("PurchaseInfoFailed", reason);
  }

  public void AcknowledgeSuccess(String purchaseToken, String productId, String transactionId) {
    Send("AcknowledgeSuccess", purchaseToken, productId, transactionId);
  }

  public void AcknowledgeFailed(String reason) {
    Send("AcknowledgeFailed", reason);
  }

  public void ConsumeSuccess(String purchaseToken, String productId, String transactionId) {
    Send("ConsumeSuccess", purchaseToken, productId, transactionId);
  }

  public void ConsumeFailed(String reason) {
    Send("ConsumeFailed", reason);
  }

  /**
   * Send one Unity message to the game object.
   *
   * @param methodName Name of the message, as the game object's method receiving it
   * @param arguments Strings and ArrayHolders, in order
   */
  private void Send(String methodName, Object... arguments) {
    JSONArray message = new JSONArray();
    for (Object argument : arguments) {
      // A String is kept as a JSON string, but an ArrayHolder is first turned into a nested
      // JSONArray. For example, ProductInfoReceived with holders of "gems" and "vip" sends
      // [["gems"],["vip"]].
      message.put(argument instanceof ArrayHolder ? ((ArrayHolder) argument).ToJSONArray() : argument);
    }
    // A callback with no arguments, such as OnIAPSupported, still sends a payload: the string
    // "[]".
    UnityPlayer.UnitySendMessage(gameObject, methodName, message.toString());
  }
}
