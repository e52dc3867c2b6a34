// Stand-in for the Google Play Billing Library (no registry here serves it): a purchase, read from its JSON, with the
// store's signature of that JSON.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  public interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String originalJson;
  private final String signature;
  private final JSONObject parsedJson;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
    this.parsedJson = new JSONObject(jsonPurchaseInfo);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public int getPurchaseState() {
    // Gives the raw purchaseState field here. The library maps the JSON's own state codes to
    // PurchaseState values.
    return parsedJson.optInt("purchaseState");
  }

  public ArrayList<String> getSkus() {
    ArrayList<String> skus = new ArrayList<>();
    skus.add(parsedJson.optString("productId"));
    return skus;
  }
}
