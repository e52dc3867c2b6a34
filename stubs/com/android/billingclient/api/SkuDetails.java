// Stand-in for the Google Play Billing Library (no registry here serves it): a product, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final String originalJson;
  private final JSONObject parsedJson;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    this.originalJson = jsonSkuDetails;
    this.parsedJson = new JSONObject(jsonSkuDetails);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSku() {
    return parsedJson.optString("productId");
  }

  public String getType() {
    return parsedJson.optString("type");
  }
}
