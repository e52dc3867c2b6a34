// Stand-in for the Google Play Billing Library (no registry here serves it): the products a request asks for.
// newBuilder() gives the params, which build() hands back.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
  List<String> skusList;
  String type;

  /**
   * The library's newBuilder returns a separate Builder; this stub returns the params themselves.
   */
  public static SkuDetailsParams newBuilder() {
    return new SkuDetailsParams();
  }

  public SkuDetailsParams setSkusList(List<String> skusList) {
    this.skusList = skusList;
    return this;
  }

  public SkuDetailsParams setType(String type) {
    this.type = type;
    return this;
  }

  public SkuDetailsParams build() {
    return this;
  }
}
