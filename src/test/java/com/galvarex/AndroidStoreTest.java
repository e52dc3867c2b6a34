package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store calls, made as Unity makes them, read from the game object's messages. */
@RunWith(RobolectricTestRunner.class)
public class AndroidStoreTest {

  private AndroidStore store;

  static String product(String id, String type) {
    return "{\"productId\":\"" + id + "\",\"type\":\"" + type
        + "\",\"price\":\"$0.99\",\"title\":\"" + id + "\",\"description\":\"A product\"}";
  }

  @Before
  public void setUp() throws Exception {
    // StandInStore and UnityPlayer keep static state, so clearing it here keeps one test's
    // products, purchases and messages out of the next.
    StandInStore.clear();
    StandInStore.addProduct(product("gems", BillingClient.SkuType.INAPP));
    StandInStore.addProduct(product("vip", BillingClient.SkuType.SUBS));
    UnityPlayer.messages.clear();
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    store = new AndroidStore();
  }

  /** Init, then the product info that Purchase, Acknowledge and Consume need. */
  private void initWithProducts() {
    // Init must come first; it names "Store" as the receiving object, which last() checks on every
    // message.
    store.Init(false, "Store");
    store.RequestProductInfo(new String[] {"gems"}, new String[] {"vip"});
  }

  /** Asserts the last message's name, and returns its arguments. */
  private static JSONArray last(String methodName) throws Exception {
    // Takes the newest message. If no message was sent, the list is empty and get throws, which
    // fails the test.
    String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    assertEquals("Store", message[0]);
    assertEquals(methodName, message[1]);
    return new JSONArray(message[2]);
  }

  /** Buys a product, the store answering in the given state; returns its purchase data. */
  private JSONObject buy(String id, boolean subscription, int state) throws Exception {
    StandInStore.answerPurchasesWith(state);
    store.Purchase(id, subscription);
    // Argument 0 of the message is the purchase's JSON. It is parsed here so callers can read
    // productId, purchaseToken or orderId.
    return new JSONObject(last(
        state == Purchase.PurchaseState.PURCHASED ? "PurchaseSuccess" : "PurchasePending")
        .getString(0));
  }

  @Test
  public void initReportsSupport() throws Exception {
    store.Init(true, "Store");
    // Two messages are sent, with subscription support reported after IAP support. A message with
    // no arguments carries [] as its payload.
    assertEquals(2, UnityPlayer.messages.size());
    assertEquals("OnIAPSupported", UnityPlayer.messages.get(0)[1]);
    assertEquals("[]", last("OnSubsSupported").toString());

    UnityPlayer.messages.clear();
    StandInStore.supportSubscriptions(false);
    new AndroidStore().Init(false, "Store");
    last("OnSubsNotSupported");
  }

  @Test
  public void requestProductInfoSendsEachProductsJson() throws Exception {
    initWithProducts();
    JSONArray info = last("ProductInfoReceived");
    // Each product comes back as its unchanged JSON string: nested array 0 holds the in-app
    // products and array 1 the subscriptions.
    assertEquals(product("gems", "inapp"), info.getJSONArray(0).getString(0));
    assertEquals(product("vip", "subs"), info.getJSONArray(1).getString(0));

    // An id the store doesn't list gives ProductInfoFailed with this reason, not an empty array.
    store.RequestProductInfo(new String[] {"unknown"}, new String[] {});
    assertEquals("Failed Iap", last("ProductInfoFailed").getString(0));
  }

  @Test
  public void productInfoComesBackWholeAcrossChunksWithoutUnknownIds() throws Exception {
    // Requests 45 known in-app ids and one unknown id. All 45 must come back in request order,
    // with item44 at index 44. The unknown id is dropped instead of failing the whole request.
    String[] ids = new String[46];
    for (int i = 0; i < 45; ++i) {
      ids[i] = "item" + i;
      StandInStore.addProduct(product(ids[i], BillingClient.SkuType.INAPP));
    }
    ids[45] = "unknown";
    store.Init(false, "Store");
    // null for the subscription ids must be accepted as meaning none.
    store.RequestProductInfo(ids, null);
    JSONArray inApp = last("ProductInfoReceived").getJSONArray(0);
    assertEquals(45, inApp.length());
    assertEquals(product("item44", "inapp"), inApp.getString(44));
  }

  @Test
  public void purchaseReportsSuccessOrPending() throws Exception {
    initWithProducts();
    // The sent JSON carries the bought productId whether the purchase ends PURCHASED or PENDING.
    assertEquals("gems", buy("gems", false, Purchase.PurchaseState.PURCHASED).getString("productId"));
    assertEquals("vip", buy("vip", true, Purchase.PurchaseState.PENDING).getString("productId"));
  }

  @Test
  public void purchaseFailsWithItsReason() throws Exception {
    initWithProducts();
    store.Purchase("gems", false);
    assertEquals("Purchase updated code is 1. Data Does not Exist", last("PurchaseFailed").getString(0));
    store.Purchase("unknown", false);
    // Purchase needs the SkuDetails from RequestProductInfo. An id that was never returned there
    // fails, with the id appended straight to the reason.
    assertEquals("Null sku details for product idunknown", last("PurchaseFailed").getString(0));

    StandInStore.supportSubscriptions(false);
    // A new store is initialised after subscriptions are switched off; a subscription purchase is
    // then refused as an unsupported type.
    store = new AndroidStore();
    initWithProducts();
    store.Purchase("vip", true);
    assertEquals("Iap type not supported", last("PurchaseFailed").getString(0));
  }

  @Test
  public void queryPurchasesListsOwnedAndPending() throws Exception {
    initWithProducts();
    JSONObject owned = buy("gems", false, Purchase.PurchaseState.PURCHASED);
    JSONObject pending = buy("vip", true, Purchase.PurchaseState.PENDING);
    // This is the gems PurchaseSuccess message, second to last because buy(vip) added a
    // PurchasePending after it. Its argument 1 is the signature compared below.
    String[] ownedMessage = UnityPlayer.messages.get(UnityPlayer.messages.size() - 2);

    store.QueryPurchases();
    JSONArray info = last("PurchaseInfoReceived");
    // The six arrays hold the owned ids, data and signatures at 0 to 2, and the same for pending
    // purchases at 3 to 5. gems is owned and vip is pending.
    assertEquals("[\"gems\"]", info.getJSONArray(0).toString());
    assertEquals(owned.toString(), info.getJSONArray(1).getString(0));
    assertEquals(new JSONArray(ownedMessage[2]).getString(1), info.getJSONArray(2).getString(0));
    assertEquals("[\"vip\"]", info.getJSONArray(3).toString());
    assertEquals(pending.toString(), info.getJSONArray(4).getString(0));

    store.Cleanup();
    store.QueryPurchases();
    assertEquals("Could not get any purchase information", last("PurchaseInfoFailed").getString(0));
  }

  @Test
  public void purchaseDataIsFoundByProductId() throws Exception {
    initWithProducts();
    buy("gems", false, Purchase.PurchaseState.PURCHASED);
    String vip = buy("vip", true, Purchase.PurchaseState.PURCHASED).toString();

    BillingClient client = BillingClient.newBuilder(UnityPlayer.currentActivity).build();
    client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {}

      @Override
      public void onBillingServiceDisconnected() {}
    });
    PurchaseQuery query = new PurchaseQuery(client, true, true, false);
    query.BeginQuery(success -> assertTrue(success));
    assertEquals(vip, query.GetPurchaseDataForProduct("vip"));
    // An id with no purchase gives an empty string, not null.
    assertEquals("", query.GetPurchaseDataForProduct("unknown"));
  }

  @Test
  public void acknowledgeMarksThePurchase() throws Exception {
    initWithProducts();
    JSONObject bought = buy("gems", false, Purchase.PurchaseState.PURCHASED);
    String token = bought.getString("purchaseToken");
    // AcknowledgeSuccess echoes the token, the product id and the order id, in the order they were
    // passed.
    store.Acknowledge(token, "gems", bought.getString("orderId"));
    JSONArray done = last("AcknowledgeSuccess");
    assertEquals(new JSONArray().put(token).put("gems").put(bought.getString("orderId")).toString(),
        done.toString());

    store.QueryPurchases();
    // Acknowledging sets the purchase JSON's acknowledged field, which the next query shows.
    assertTrue(new JSONObject(last("PurchaseInfoReceived").getJSONArray(1).getString(0))
        .getBoolean("acknowledged"));
  }

  @Test
  public void consumeRemovesThePurchase() throws Exception {
    initWithProducts();
    JSONObject bought = buy("gems", false, Purchase.PurchaseState.PURCHASED);
    store.Consume(bought.getString("purchaseToken"), "gems", bought.getString("orderId"));
    // ConsumeSuccess carries the consumed token as argument 0.
    assertEquals(bought.getString("purchaseToken"), last("ConsumeSuccess").getString(0));

    store.QueryPurchases();
    // A consumed purchase no longer appears among the owned ids.
    assertEquals("[]", last("PurchaseInfoReceived").getJSONArray(0).toString());
  }

  @Test
  public void acknowledgeAndConsumeFailWithTheirReasons() throws Exception {
    initWithProducts();
    String token = buy("gems", false, Purchase.PurchaseState.PURCHASED).getString("purchaseToken");

    store.Acknowledge("", "gems", "order");
    assertEquals("Acknowledge failed No or empty purchase token", last("AcknowledgeFailed").getString(0));
    store.Acknowledge(token, "unknown", "order");
    assertEquals("Acknowledge failed Unknown product unknown", last("AcknowledgeFailed").getString(0));
    store.Acknowledge("unknown token", "gems", "order");
    assertEquals("Acknowledge failed Error response code: Item not owned",
        last("AcknowledgeFailed").getString(0));

    // A null token fails the same way as an empty one.
    store.Consume(null, "gems", "order");
    assertEquals("Consume failed No or empty purchase token", last("ConsumeFailed").getString(0));
    store.Consume(token, "unknown", "order");
    assertEquals("Consume failed Unknown product unknown", last("ConsumeFailed").getString(0));
    store.Consume("unknown token", "gems", "order");
    assertEquals("Consume failed Error response code: Item not owned", last("ConsumeFailed").getString(0));
  }

  @Test
  public void verifyChecksTheStoresSignature() throws Exception {
    initWithProducts();
    buy("gems", false, Purchase.PurchaseState.PURCHASED);
    JSONArray success = last("PurchaseSuccess");
    String data = success.getString(0);
    String signature = success.getString(1);

    assertTrue(store.Verify(data, signature, StandInStore.publicKey()));
    // Changing the product id inside the data breaks the signature, so Verify must return false
    // with the same signature and key.
    assertFalse(store.Verify(data.replace("gems", "gold"), signature, StandInStore.publicKey()));
  }

  @Test
  public void cleanupEndsTheConnection() throws Exception {
    initWithProducts();
    String token = buy("gems", false, Purchase.PurchaseState.PURCHASED).getString("purchaseToken");
    store.Cleanup();

    store.Acknowledge(token, "gems", "order");
    assertEquals("Acknowledge failed Billing Client not ready", last("AcknowledgeFailed").getString(0));
    store.Consume(token, "gems", "order");
    assertEquals("Consume failed Billing Client not ready", last("ConsumeFailed").getString(0));
  }
}
