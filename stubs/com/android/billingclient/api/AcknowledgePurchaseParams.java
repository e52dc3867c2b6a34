// Stand-in for the Google Play Billing Library (no registry here serves it): the purchase a request is about.
// newBuilder() gives the params, which build() hands back.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
  String purchaseToken;

  public static AcknowledgePurchaseParams newBuilder() {
    return new AcknowledgePurchaseParams();
  }

  public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  public AcknowledgePurchaseParams build() {
    return this;
  }
}
