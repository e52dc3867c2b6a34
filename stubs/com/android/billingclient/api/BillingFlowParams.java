// Stand-in for the Google Play Billing Library (no registry here serves it): what to buy. newBuilder() gives the params,
// which build() hands back.
package com.android.billingclient.api;

public class BillingFlowParams {
  SkuDetails skuDetails;

  public static BillingFlowParams newBuilder() {
    return new BillingFlowParams();
  }

  public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
    this.skuDetails = skuDetails;
    return this;
  }

  public BillingFlowParams build() {
    return this;
  }
}
