// Stand-in for the Google Play Billing Library (no registry here serves it): the client, with only
// the members the plug-in calls. Every client talks to the one StandInStore, and every answer comes
// on the caller's thread. newBuilder(context) gives the client, which build() hands back.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {
  public interface SkuType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  public interface FeatureType {
    String SUBSCRIPTIONS = "subscriptions";
  }

  public interface BillingResponseCode {
    int FEATURE_NOT_SUPPORTED = -2;
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_NOT_OWNED = 8;
  }

  private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
  private static final BillingResult DISCONNECTED =
      new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
  private static final BillingResult NOT_OWNED =
      new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");

  private PurchasesUpdatedListener purchasesUpdatedListener;
  private boolean ready = false;

  public static BillingClient newBuilder(Context context) {
    return new BillingClient();
  }

  public BillingClient setListener(PurchasesUpdatedListener listener) {
    this.purchasesUpdatedListener = listener;
    return this;
  }

  /**
   * Does nothing in this stub, and build() never requires it. The library's build() throws unless
   * pending purchases were enabled.
   */
  public BillingClient enablePendingPurchases() {
    return this;
  }

  public BillingClient build() {
    return this;
  }

  public void startConnection(BillingClientStateListener listener) {
    ready = true;
    listener.onBillingSetupFinished(OK);
  }

  public void endConnection() {
    ready = false;
  }

  public boolean isReady() {
    return ready;
  }

  /** Only SUBSCRIPTIONS is asked about. */
  public BillingResult isFeatureSupported(String feature) {
    // The feature argument is ignored here, so any name gets the subscription answer. The library
    // answers per feature.
    if (!ready) {
      return DISCONNECTED;
    }
    return StandInStore.subscriptionsSupported
        ? OK
        : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported");
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    if (!ready) {
      listener.onSkuDetailsResponse(DISCONNECTED, new ArrayList<SkuDetails>());
      return;
    }
    listener.onSkuDetailsResponse(OK, StandInStore.products(params.type, params.skusList));
  }

  /** Launches the purchase; its outcome goes to the PurchasesUpdatedListener. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!ready) {
      return DISCONNECTED;
    }
    Purchase purchase = StandInStore.buy(params.skuDetails);
    if (purchase == null) {
      purchasesUpdatedListener.onPurchasesUpdated(
          new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
    } else {
      purchasesUpdatedListener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
    }
    return OK;
  }

  public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
    if (!ready) {
      listener.onQueryPurchasesResponse(DISCONNECTED, new ArrayList<Purchase>());
      return;
    }
    listener.onQueryPurchasesResponse(OK, StandInStore.purchases(skuType));
  }

  public void acknowledgePurchase(
      AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    // Ignores isReady here. The library answers SERVICE_DISCONNECTED when the client is not
    // connected.
    listener.onAcknowledgePurchaseResponse(
        StandInStore.acknowledge(params.purchaseToken) ? OK : NOT_OWNED);
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    listener.onConsumeResponse(
        StandInStore.consume(params.purchaseToken) ? OK : NOT_OWNED, params.purchaseToken);
  }
}
