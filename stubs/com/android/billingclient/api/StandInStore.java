// Stand-in for the Play store behind the Google Play Billing Library (no registry here serves it):
// one in-memory store that every BillingClient shares. Whoever plays the store's console fills the
// catalogue. By default nobody pays; only a test's own call to answerPurchasesWith makes purchases
// go through. Purchases are signed with SHA1withRSA by a key pair that the store makes once.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore {

  /** A purchase that the store keeps, with its product's type. */
  private record Kept(String type, JSONObject json) {}

  private static final List<SkuDetails> catalogue = new ArrayList<>();
  private static final List<Kept> purchases = new ArrayList<>();
  private static int answer = Purchase.PurchaseState.UNSPECIFIED_STATE;
  static boolean subscriptionsSupported = true;
  private static int orders = 0;
  private static KeyPair keys;

  private StandInStore() {}

  /** The console's part: offers a product, given as its JSON (productId, type, price, ...). */
  public static void addProduct(String json) throws JSONException {
    catalogue.add(new SkuDetails(json));
  }

  /**
   * A test's own call: purchase flows from now on end in this Purchase.PurchaseState, PURCHASED
   * or PENDING; UNSPECIFIED_STATE makes nobody pay again.
   */
  public static void answerPurchasesWith(int purchaseState) {
    answer = purchaseState;
  }

  /** A test's own call: whether the device's store supports subscriptions. */
  public static void supportSubscriptions(boolean supported) {
    subscriptionsSupported = supported;
  }

  /** Empties the catalogue and the kept purchases; nobody pays, and subscriptions are supported. */
  public static void clear() {
    catalogue.clear();
    purchases.clear();
    answer = Purchase.PurchaseState.UNSPECIFIED_STATE;
    subscriptionsSupported = true;
  }

  /** The public key, X.509 in Base64, as the store console shows it. */
  public static String publicKey() {
    return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
  }

  static List<SkuDetails> products(String type, List<String> ids) {
    List<SkuDetails> found = new ArrayList<>();
    for (SkuDetails details : catalogue) {
      if (details.getType().equals(type) && ids.contains(details.getSku())) {
        found.add(details);
      }
    }
    return found;
  }

  /** @return the purchase made, or null when nobody pays */
  static Purchase buy(SkuDetails details) {
    if (answer == Purchase.PurchaseState.UNSPECIFIED_STATE) {
      return null;
    }
    try {
      JSONObject json = new JSONObject()
          .put("orderId", "GPA.0000-" + (++orders))
          .put("productId", details.getSku())
          .put("purchaseToken", UUID.randomUUID().toString())
          .put("purchaseTime", System.currentTimeMillis())
          .put("purchaseState", answer)
          .put("acknowledged", false);
      purchases.add(new Kept(details.getType(), json));
      return signed(json);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  static List<Purchase> purchases(String type) {
    List<Purchase> found = new ArrayList<>();
    for (Kept kept : purchases) {
      if (kept.type().equals(type)) {
        found.add(signed(kept.json()));
      }
    }
    return found;
  }

  static boolean acknowledge(String token) {
    Kept kept = find(token);
    if (kept == null) {
      return false;
    }
    try {
      kept.json().put("acknowledged", true);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  static boolean consume(String token) {
    return purchases.remove(find(token));
  }

  private static Kept find(String token) {
    for (Kept kept : purchases) {
      if (kept.json().optString("purchaseToken").equals(token)) {
        return kept;
      }
    }
    return null;
  }

  private static Purchase signed(JSONObject json) {
    String data = json.toString();
    try {
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(keys().getPrivate());
      signature.update(data.getBytes(StandardCharsets.UTF_8));
      return new Purchase(data, Base64.getEncoder().encodeToString(signature.sign()));
    } catch (GeneralSecurityException | JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Unlike Play, where an app's key stays fixed, this pair is made anew in each run, so a key
   * taken from publicKey verifies purchases only within that same run.
   */
  private static KeyPair keys() {
    if (keys == null) {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
    return keys;
  }
}
