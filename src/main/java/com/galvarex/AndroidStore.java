package com.galvarex;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class interfaces with the Google Play Billing Library. The basic feature set is outlined
 * below:
 * 1> Get user information about IAPs and Subs
 * 2> Purchase items specified
 * 3> Query all current purchases done
 * 4> Acknowledge to the store that an item has been recieved
 * 5> Consume the item provided by the IAP
 * 6> Verify the receipt provided in purchase
 */
public class AndroidStore implements PurchasesUpdatedListener {

  private AndroidStoreInterface storeInterface = null;

  private boolean logEnabled = false;
  private boolean iapSupported = false;
  private boolean subsSupported = false;

  // Required references to the service connection and store interface
  private BillingClient billingClient;
  private BillingClientStateListener billingListener;

  // Reference to unity activity
  private Activity unityActivity;

  // Map of all products available for purchase
  private Map<String, SkuDetails> productDetails =
      Collections.synchronizedMap(new HashMap<String, SkuDetails>());

  // Purchase request code
  private static final int REQUEST_CODE_IAP = 1001;

  // Log tag for logs
  private static final String TAG = "AndroidStore";

  /**
   * Init must run before any method that posts to unityActivity. Until then unityActivity is null.
   */
  AndroidStore() {}

  /**
   * Initialise the android store. This should be done first, before interacting with any other
   * functionality of this class.
   *
   * @param doLogging Flag to enable logging from android plugin
   * @param gameObject Unity Game Object that should receive information
   */
  public void Init(boolean doLogging, String gameObject) {
    // Set up the store interface
    this.storeInterface = new AndroidStoreInterface(gameObject, this);

    // logEnabled is copied into each query object when it is created. Changing it later does not
    // affect queries already in flight.
    this.logEnabled = doLogging;

    // Get the unity activity
    this.unityActivity = UnityPlayer.currentActivity;

    // Set up the UI thread responsiblity of billing client setup
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            // The billing client is built and connected on the UI thread. Until that happens,
            // billingClient is null, and the UI-thread methods report failure.
            InitUIThread();
          }
        });
  }

  /**
   * Method to initialise the threaded functionality of the store.
   */
  private void InitUIThread() {
    // Set up the billing client
    // This instance is the purchases listener, so launchBillingFlow results arrive in
    // onPurchasesUpdated. Pending purchases are enabled so that PENDING states are delivered
    // there.
    this.billingClient =
        BillingClient.newBuilder(this.unityActivity)
            .setListener(this)
            .enablePendingPurchases()
            .build();

    // Set up a billing listener for any connection changes
    billingListener =
        new BillingClientStateListener() {
          @Override
          public void onBillingSetupFinished(BillingResult billingResult) {
            // queryBillingSupported runs whatever code billingResult carries.
            Log("Billing service connected");
            queryBillingSupported();
          }

          @Override
          public void onBillingServiceDisconnected() {
            Log("Billing service disconnected");
          }
        };

    // Start listening for changes
    billingClient.startConnection(billingListener);

    // startConnection does not block. The connection outcome arrives later through
    // billingListener.
    Log("Initialising store");
  }

  /**
   * Get the AndroidStoreInterface object connected to this class. This essentially allows us to
   * share functionality between unity and android at a native level.
   *
   * @return <code>AndroidStoreInterface</code>
   */
  public AndroidStoreInterface GetInterface() {
    // Returns null before Init has run.
    return this.storeInterface;
  }

  /**
   * Wrapper method to process product info requests. This essentially ensures that product info
   * requests are made through the UI thread.
   *
   * @param iapIds The inapp purchase sku details to retrieve
   * @param subsIds The subs purchase sku details to retrieve
   */
  public void RequestProductInfo(final String[] iapIds, final String[] subsIds) {
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            RequestProductInfoUIThread(iapIds, subsIds);
          }
        });
  }

  /**
   * Method to process product info requests. Note that the size of the array should be equal to the
   * product ids. At this stage, we process both inapp and subs requests.
   *
   * @param iapIds The inapp purchase sku details to retrieve
   * @param subsIds The subs purchase sku details to retrieve
   */
  private void RequestProductInfoUIThread(final String[] iapIds, final String[] subsIds) {
    Log("Requesting Iap info");

    // Create the iap and subs query objects
    final ProductInformationQuery iapQuery =
        new ProductInformationQuery(BillingClient.SkuType.INAPP, billingClient, iapIds, logEnabled);
    final ProductInformationQuery subsQuery =
        new ProductInformationQuery(BillingClient.SkuType.SUBS, billingClient, subsIds, logEnabled);

    // Get a valid result from the iap query
    final boolean[] gotIap = {false};
    final boolean[] gotSubs = {false};
    // Each query's callback decrements this shared count, and the one that brings it to zero calls
    // CompleteProductInfo. Both queries must report back for the result to reach Unity.
    // One-element arrays are used because the anonymous callbacks can only capture final locals,
    // but must still update these values.
    final int[] awaiting = {2};

    // Perform the Iap query
    iapQuery.RequestProductInfo(
        new AsyncResult() {
          @Override
          public void OnResult(boolean success) {
            --awaiting[0];
            gotIap[0] = success;

            if (awaiting[0] == 0) {
              // Both query's have completed
              CompleteProductInfo(gotIap[0], gotSubs[0], iapQuery, subsQuery);
            }
          }
        });

    // Perform the Subs query
    subsQuery.RequestProductInfo(
        new AsyncResult() {
          @Override
          public void OnResult(boolean success) {
            --awaiting[0];
            gotSubs[0] = success;

            if (awaiting[0] == 0) {
              // Both query's have completed
              CompleteProductInfo(gotIap[0], gotSubs[0], iapQuery, subsQuery);
            }
          }
        });
  }

  /**
   * Method to deal with the task of processing the request once it has been completed. A check is
   * done to ensure that the query has completed successfully, before assigning the obtained values
   * into the respective return arrays.
   *
   * @param iap Inapp query completion result
   * @param subs Subs query completion result
   * @param iapQuery Pointer to the iap query
   * @param subsQuery Pointer to the subs query
   */
  private void CompleteProductInfo(
      boolean iap,
      boolean subs,
      ProductInformationQuery iapQuery,
      ProductInformationQuery subsQuery) {

    // Create the product info objects
    String[] productInfoInApp = {};
    // Default to empty arrays so that Unity receives an empty list, not null, for a product type
    // whose query failed.
    String[] productInfoSubs = {};
    if (iap) {

      // Got valid iap query
      productInfoInApp = iapQuery.GetProductInfoArray();
      AddProducts(iapQuery);
    }

    if (subs) {

      // Got valid subs query
      productInfoSubs = subsQuery.GetProductInfoArray();
      AddProducts(subsQuery);
    }

    // At least one of the queries must be valid for the processing to continue
    if (!iap && !subs) {
      ProductInfoFailed("Failed Iap");
    } else {
      // Pass the information to unity
      ProductInfoReceived(productInfoInApp, productInfoSubs);
    }
  }

  /**
   * Method to add the completed query information into the local product details map
   *
   * @param query Completed query
   */
  private void AddProducts(ProductInformationQuery query) {
    List<SkuDetails> detailsList = query.GetSkuDetails();
    for (int i = 0; i < detailsList.size(); ++i) {
      SkuDetails details = detailsList.get(i);
      // Null entries in the query result are skipped rather than stored.
      if (details != null) {
        // The map is keyed by SKU, so a later query for the same SKU replaces the earlier details.
        // Entries are never removed. Purchase, Acknowledge and Consume only accept SKUs that
        // reached this map through a successful product info request.
        productDetails.put(details.getSku(), details);
      }
    }
  }

  /**
   * Query for IAP and subs support
   */
  private void queryBillingSupported() {
    BillingResult response = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    // In-app support is always reported once setup finishes; only subscriptions are probed with
    // isFeatureSupported.
    OnIAPSupported(true);
    OnSubsSupported(response.getResponseCode() == BillingClient.BillingResponseCode.OK);
    Log("Subs support error code : " + response);
  }

  /**
   * Set the value to allow iap to be performed. This is done to prevent querys to the server if the
   * library does not support iap
   *
   * @param supported Value to guide IAP support interaction
   */
  private void OnIAPSupported(boolean supported) {
    // This flag and subsSupported gate PurchaseUIThread and are handed to PurchaseQuery. Both stay
    // false until billing setup finishes, so a purchase attempted earlier fails with "Iap type not
    // supported".
    iapSupported = supported;

    // The support flag is recorded before this check, so it still takes effect when there is no
    // interface to notify.
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }

    if (supported) {
      storeInterface.OnIAPSupported();
    } else {
      storeInterface.OnIAPNotSupported();
    }
  }

  /**
   * Set the value to allow subs to be performed. This is done to prevent querys to the server if
   * the library does not support subs
   *
   * @param supported Value to guide subs support interaction
   */
  private void OnSubsSupported(boolean supported) {
    subsSupported = supported;

    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }

    if (supported) {
      storeInterface.OnSubsSupported();
    } else {
      storeInterface.OnSubsNotSupported();
    }
  }

  /** Cleanup class initialised items. */
  public void Cleanup() {
    // endConnection leaves billingClient non-null, so later calls pass the null checks.
    // Acknowledge and Consume then stop at the isReady check.
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            CleanupUIThread();
          }
        });
  }

  /** Disconnect from the store and cleanup. */
  private void CleanupUIThread() {
    if (billingClient != null) {
      Log("Unbinding service");
      billingClient.endConnection();
    }
  }

  /**
   * Send the product info to Unity.
   *
   * @param inApp The sku details for inapp products. Empty array on failure
   * @param subs The sku details for subs products. Empty array on failure
   */
  private void ProductInfoReceived(String[] inApp, String[] subs) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    Log("Sending product info to Unity");
    this.storeInterface.ProductInfoReceived(new ArrayHolder(inApp), new ArrayHolder(subs));
  }

  /**
   * Send a failed product info message to Unity.
   *
   * @param reason Sends the reason of failure to the Unity side layer. Note this reason should at
   *     least consist of some characters.
   */
  private void ProductInfoFailed(String reason) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    Log("Product info failed: " + reason);
    this.storeInterface.ProductInfoFailed(reason);
  }

  /**
   * Callback method to inform Unity of failed purchase
   *
   * @param reason String reason of failed purchase
   */
  private void PurchaseFailed(String reason) {
    if (this.storeInterface == null) {
      Log("Purchase failed, null store interface");
      return;
    }

    Log("Purchase failed: " + reason);
    this.storeInterface.PurchaseFailed(reason);
  }

  /**
   * Callback method to inform Unity of successful purchase
   *
   * @param purchaseData JSON data purchased
   * @param purchaseSignature String signature data
   */
  private void PurchaseSuccess(String purchaseData, String purchaseSignature) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    Log("Purchase success");
    this.storeInterface.PurchaseSuccess(purchaseData, purchaseSignature);
  }

  /**
   * Callback method to inform Unity of pending purchase
   *
   * @param purchaseData JSON data purchased
   * @param purchaseSignature String signature for data
   */
  private void PurchasePending(String purchaseData, String purchaseSignature) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    Log("Purchase pending");
    this.storeInterface.PurchasePending(purchaseData, purchaseSignature);
  }

  /**
   * Callback method to inform Unity of failed purchase info requests
   *
   * @param reason String reason of failure
   */
  private void PurchaseInfoFailed(String reason) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    Log("Purchase info failed" + reason);
    this.storeInterface.PurchaseInfoFailed(reason);
  }

  /**
   * Callback method to inform Unity of successful purchase info requests. An array of strings
   * should be pased for the required data.
   *
   * @param purchasedIds Purchases id's for purchased items
   * @param purchasedData Purchase data JSON for purchased items
   * @param purchasedSigs Purchase data signatures for purchased items
   * @param pendingPurchasedIds Purchases id's for pending purchases
   * @param pendingPurchasedData Purchase data JSON for pending purchases
   * @param pendingPurchasedSigs Purchase data signatures for pending purchases
   */
  private void PurchaseInfoReceived(
      String[] purchasedIds,
      String[] purchasedData,
      String[] purchasedSigs,
      String[] pendingPurchasedIds,
      String[] pendingPurchasedData,
      String[] pendingPurchasedSigs) {

    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    this.storeInterface.PurchaseInfoReceived(
        new ArrayHolder(purchasedIds),
        new ArrayHolder(purchasedData),
        new ArrayHolder(purchasedSigs),
        new ArrayHolder(pendingPurchasedIds),
        new ArrayHolder(pendingPurchasedData),
        new ArrayHolder(pendingPurchasedSigs));
  }

  /**
   * Callback method to inform Unity of failed consumption information
   *
   * @param reason String reason of failure
   */
  private void ConsumeFailed(String reason) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    // The reason gets a prefix here, so callers pass only the specific cause.
    this.storeInterface.ConsumeFailed("Consume failed " + reason);
  }

  /**
   * Callback method to inform Unity of successful consumption information
   *
   * @param token Consumed purchase token
   * @param productId Consumed product ID
   * @param transactionId Consumed transaction ID
   */
  private void ConsumeSuccess(String token, String productId, String transactionId) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    this.storeInterface.ConsumeSuccess(token, productId, transactionId);
  }

  /**
   * Callback method to inform Unity of successful acknowledged purchased
   *
   * @param purchaseToken Acknowledged purchase token
   * @param productId Acknowledged product ID
   * @param transactionId Acknowledged transaction ID
   */
  private void AcknowledgeSuccess(String purchaseToken, String productId, String transactionId) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    this.storeInterface.AcknowledgeSuccess(purchaseToken, productId, transactionId);
  }

  /**
   * Callback to Unity which informs the user of a failed acknowledgement
   *
   * @param reason Reason data for failure acknowledgement
   */
  private void AcknowledgeFailed(String reason) {
    if (this.storeInterface == null) {
      Log("Null store interface");
      return;
    }
    this.storeInterface.AcknowledgeFailed("Acknowledge failed " + reason);
  }

  /**
   * Method to wrap logging. Checks against the local logging variable.
   *
   * @param message Message to be logged.
   */
  public void Log(String message) {
    if (this.logEnabled) {
      Log.d(TAG, message);
    }
  }

  /**
   * Wrapper method to request a purchase for the specified item.
   *
   * @param id Identifier for the item
   * @param subscription Boolean for subscription or inapp. Set true for subscription
   */
  public void Purchase(final String id, final boolean subscription) {
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            PurchaseUIThread(id, subscription);
          }
        });
  }

  /**
   * Method for purchasing product based on id
   *
   * @param id Identifier for the item
   * @param subscription Boolean for subscription or inapp. Set true for subscription
   */
  private void PurchaseUIThread(String id, boolean subscription) {

    // Purchase with the billing client
    if (billingClient == null) {
      PurchaseFailed("No billing client");
      return;
    }

    // Support is checked per product type, so a subscription can fail here while in-app purchases
    // still work, and vice versa.
    if ((!iapSupported && !subscription) || (!subsSupported && subscription)) {
      PurchaseFailed("Iap type not supported");
      return;
    }

    // Try and find what is being purchased
    SkuDetails details = productDetails.get(id);
    if (details == null) {
      PurchaseFailed("Null sku details for product id" + id);
      return;
    }

    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();

    // Send the intent to being the purchase process
    BillingResult result = billingClient.launchBillingFlow(this.unityActivity, flowParams);

    // OK only means the purchase screen was launched. The purchase outcome arrives separately in
    // onPurchasesUpdated.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      PurchaseFailed("Error " + result.getResponseCode() + " for product id" + id);
      Log(result.getDebugMessage());
      return;
    }
  }

  /**
   * Method to query the purchases based on product type. This should be performed upon startup and
   * all results should be verified server side.
   */
  public void QueryPurchases() {
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            QueryPurchasesUIThread();
          }
        });
  }

  /**
   * Method to handle making purchase query requests to the server. This methdo ensures that
   * consumed and non-consumed items are captured and passed to the C# code.
   */
  private void QueryPurchasesUIThread() {
    if (billingClient == null) {
      // Log not ready
      Log("No billing service");
      PurchaseInfoFailed("Could not get any purchase information");
      return;
    }

    // Create the query object
    final PurchaseQuery query =
        new PurchaseQuery(billingClient, iapSupported, subsSupported, logEnabled);

    query.BeginQuery(
        new AsyncResult() {
          @Override
          public void OnResult(boolean success) {

            boolean iap = query.GotIap();
            boolean subs = query.GotSubs();

            // Fails if the query itself reports failure, or if neither the in-app nor the
            // subscription purchases were obtained.
            if ((!iap && !subs) || success == false) {
              // Invalid result received
              PurchaseInfoFailed("Could not get any purchase information");
            } else {

              // We have had a successful query
              ArrayList<String> items = query.GetPurchasedItems();
              ArrayList<String> data = query.GetPurchasedData();
              ArrayList<String> sigs = query.GetPurchasedSignatures();

              ArrayList<String> pendingItems = query.GetPendingItems();
              ArrayList<String> pendingData = query.GetPendingData();
              ArrayList<String> pendingSigs = query.GetPendingSignatures();

              // Pass the information to Unity
              PurchaseInfoReceived(
                  items.toArray(new String[items.size()]),
                  data.toArray(new String[data.size()]),
                  sigs.toArray(new String[sigs.size()]),
                  pendingItems.toArray(new String[pendingItems.size()]),
                  pendingData.toArray(new String[pendingData.size()]),
                  pendingSigs.toArray(new String[pendingSigs.size()]));
            }
          }
        });
  }

  /**
   * Wrapper method for handling the acknowledge of a purchase. This makpure sure that the call is
   * called on the UI thread.
   *
   * @param purchaseToken Purchase token provided by the query
   * @param productId ID of the purchased item
   * @param transactionId Transaction id provided by the query
   */
  public void Acknowledge(final String purchaseToken, final String productId, final String transactionId)
  {
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            AcknowledgeUIThread(purchaseToken, productId, transactionId);
          }
        });
  }

  /**
   * Method to process the acknowledgement of a purchase. 
   * @param purchaseToken Purchase token provided by the query
   * @param productId ID of the purchased item
   * @param transactionId Transaction id provided by the query
   */
  private void AcknowledgeUIThread(final String purchaseToken, final String productId, final String transactionId)
  {
    // The token is checked first, so a missing token is the reason reported even when there is
    // also no billing client.
    if (purchaseToken == null || purchaseToken.isEmpty()) {
      AcknowledgeFailed("No or empty purchase token");
      return;
    }

    if (billingClient == null) {
      AcknowledgeFailed("Billing client null");
      return;
    }

    if (billingClient.isReady() == false) {
      AcknowledgeFailed("Billing Client not ready");
      return;
    }

    // The details are used only to reject products that are not in productDetails. The request
    // itself sends just the token.
    final SkuDetails details = productDetails.get(productId);

    if (details == null) {
      AcknowledgeFailed("Unknown product " + productId);
      return;
    }

    // Create the acknowledge params
    AcknowledgePurchaseParams acknowledgeParams =
        AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

    // Send the acknowledge request to the billing client
    billingClient.acknowledgePurchase(
        acknowledgeParams,
        new AcknowledgePurchaseResponseListener() {
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              // Reports the arguments captured from the original call, so Unity can match the
              // reply to its request.
              AcknowledgeSuccess(purchaseToken, productId, transactionId);
            } else {
              AcknowledgeFailed("Error response code: " + result.getDebugMessage());
            }
          }
        });
  }

  /**
   * Wrapper method for handling the consumption of a purchase. This makpure sure that the call is
   * called on the UI thread.
   *
   * @param purchaseToken Purchase token provided by the query
   * @param productId ID of the purchased item
   * @param transactionId Transaction id provided by the query
   */
  public void Consume(final String purchaseToken, final String productId, final String transactionId) {
    this.unityActivity.runOnUiThread(
        new Runnable() {
          public void run() {
            ConsumeUIThread(purchaseToken, productId, transactionId);
          }
        });
  }

  /**
   * Method to process the consumption of a purchase. Consumes items are available to be purchase
   * again (i.e gold)
   *
   * @param purchaseToken Purchase token provided by the query
   * @param productId ID of the purchased item
   * @param transactionId Transaction id provided by the query
   */
  private void ConsumeUIThread(final String purchaseToken, final String productId, final String transactionId) {
    if (purchaseToken == null || purchaseToken.isEmpty()) {
      ConsumeFailed("No or empty purchase token");
      return;
    }

    if (billingClient == null) {
      ConsumeFailed("Billing client null");
      return;
    }

    if (billingClient.isReady() == false) {
      ConsumeFailed("Billing Client not ready");
      return;
    }

    // The details are used only to reject products that are not in productDetails. The request
    // itself sends just the token.
    final SkuDetails details = productDetails.get(productId);

    if (details == null) {
      ConsumeFailed("Unknown product " + productId);
      return;
    }

    // Create the consume params
    ConsumeParams consumeParams =
        ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

    // Send the consume request to the billing client
    billingClient.consumeAsync(
        consumeParams,
        new ConsumeResponseListener() {
          @Override
          public void onConsumeResponse(BillingResult result, String token) {
            // The token passed to this callback is not used. The success report carries the
            // captured purchaseToken, productId and transactionId.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              ConsumeSuccess(purchaseToken, productId, transactionId);
            } else {
              ConsumeFailed("Error response code: " + result.getDebugMessage());
            }
          }
        });
  }

  /**
   * Method to verify the signature of a purchase. The goal is to verify an item as a valid result
   * from the purchase.
   *
   * @param signedData Signed data retrieved from the query
   * @param signature Signiture data retrieved from the query
   * @param rsa Base64 encoded RSA public key
   */
  public boolean Verify(String signedData, String signature, String rsa) {
    // The signature covers the exact bytes of the purchase JSON. The string must be passed exactly
    // as received from the store, because any reformatting makes verification fail. getBytes uses
    // the platform default charset, which is UTF-8 on Android.
    byte[] data = signedData.getBytes();

    // The store signature is Base64 text and is decoded to raw bytes before verifying.
    byte[] sig = Base64.decode(signature.getBytes(), Base64.DEFAULT);

    try {
      PublicKey key = GetPublicKey(rsa);

      // GetPublicKey returns null when the key cannot be parsed, which counts as a failed
      // verification.
      if (key == null) {
        return false;
      }

      Signature sigObject = Signature.getInstance("SHA1withRSA");
      sigObject.initVerify(key);
      sigObject.update(data);

      return sigObject.verify(sig);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (SignatureException e) {
      e.printStackTrace();
    }

    // A caught exception also yields false, so callers cannot tell an error apart from an invalid
    // signature.
    return false;
  }

  /**
   * Method to grab the public key associated with the application.
   *
   * @param key B64 verison of the public key
   * @return Public key for the application
   */
  public PublicKey GetPublicKey(String key) {
    byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
    // The decoded key must be an X.509 SubjectPublicKeyInfo structure, the form the Base64 RSA key
    // string is expected to hold.
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return keyFactory.generatePublic(keySpec);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    }
    // Null signals that the key could not be built. Verify treats that as an invalid signature.
    return null;
  }

  /**
   * Method for listening to purchase listener changes. Change pass through to the unity side
   * through callbacks.
   *
   * @param billingResult Result of the purchase update
   * @param purchases List of purchases from transaction
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // An OK code alone is not enough. A null or empty purchase list with OK is reported as a
    // failure.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
        && purchases != null
        && purchases.size() > 0) {
      for (int i = 0; i < purchases.size(); ++i) {
        Purchase purch = purchases.get(i);

        final String originalJson = purch.getOriginalJson();
        final String sig = purch.getSignature();

        // Purchases in any state other than PURCHASED or PENDING are skipped without any callback
        // to Unity.
        if (purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          PurchaseSuccess(originalJson, sig);
        } else if (purch.getPurchaseState() == Purchase.PurchaseState.PENDING) {
          PurchasePending(originalJson, sig);
        }
      }
    } else {
      // This text remains only when the code was not OK but a non-empty list was still delivered.
      String description = "Data Exists";

      if (purchases == null) {
        description = "Data Does not Exist";
      } else if (purchases.size() == 0) {
        description = "Empty list";
      }

      PurchaseFailed(
          "Purchase updated code is " + billingResult.getResponseCode() + ". " + description);
    }
  }
}
