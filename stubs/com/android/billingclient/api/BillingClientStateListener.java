// Stand-in for the Google Play Billing Library (no registry here serves it): a listener, as the library has it.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
