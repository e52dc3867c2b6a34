// Stand-in for the Google Play Billing Library (no registry here serves it): the purchase a request is about.
// newBuilder() gives the params, which build() hands back.
package com.android.billingclient.api;

public class ConsumeParams {
  String purchaseToken;

  public static ConsumeParams newBuilder() {
    return new ConsumeParams();
  }

  public ConsumeParams setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  public ConsumeParams build() {
    return this;
  }
}
