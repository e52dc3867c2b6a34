// Stand-in for the Google Play Billing Library (no registry here serves it): a listener, as the library has it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
  void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
