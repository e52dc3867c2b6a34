/*
 * Asks the billing client for the user's purchases of one product type and sorts them into owned
 * (PURCHASED) and pending (PENDING) groups. RequestPurchaseInfo keeps the Purchase objects, then
 * derives three parallel string lists per group: raw JSON, signature and first product id, so
 * index i in each list describes the same purchase. The getters hand out these lists themselves,
 * and the caller reads them after the callback reports true. The lists are instance fields that
 * RequestPurchaseInfo appends to, and PurchaseQuery creates a new object for each query.
 */
package com.galvarex;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Query for the owned and pending purchases of one product type (eg IAP or SUBS).
 */
public class PurchaseInformationQuery {

    private static final String  TAG = "PurchaseInformationQ";

    private boolean m_logEnabled = false;
    private String m_productType = "";
    BillingClient m_billingClient = null;

    private List<Purchase> m_purchasedItems = new ArrayList<Purchase>();
    private List<Purchase> m_pendingItems = new ArrayList<Purchase>();
    /**
     * The three owned lists grow together in one loop, so one index refers to one purchase; the
     * pending lists below follow the same rule.
     */
    private ArrayList<String>              m_ownedPurchaseDataList = new ArrayList<String>();
    private ArrayList<String>              m_ownedPurchaseSignatureList = new ArrayList<String>();
    private ArrayList<String>              m_ownedPurchasedItemList = new ArrayList<String>();

    private ArrayList<String>              m_pendingPurchaseDataList = new ArrayList<String>();
    private ArrayList<String>              m_pendingPurchaseSignatureList = new ArrayList<String>();
    private ArrayList<String>              m_pendingPurchasedItemList = new ArrayList<String>();

    /**
     * type goes straight to queryPurchasesAsync, for example BillingClient.SkuType.INAPP or SUBS.
     */
    PurchaseInformationQuery( String type, BillingClient billingClient, boolean logEnabled )
    {
        m_logEnabled = logEnabled;
        m_productType = type;

        m_billingClient = billingClient;
    }

    public void RequestPurchaseInfo(final AsyncResult onResult )
    {
        Log("Requesting " + m_productType + " owned and pending items");

        m_billingClient.queryPurchasesAsync(m_productType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                // A non-OK response logs the debug message and reports false without touching any
                // list.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log(result.getDebugMessage());
                    onResult.OnResult(false);
                    return;
                }
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); ++i) {
                        Purchase purchase = list.get(i);
                        // Null entries and purchases in any other state are dropped.
                        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            m_purchasedItems.add(purchase);
                        } else {
                            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                                m_pendingItems.add(purchase);
                        }
                    }
                }
                // After an OK response this reports true, also when the user has no purchases, in
                // which case every list stays empty.
                if (m_purchasedItems != null || m_pendingItems != null) {
                    for (int i = 0; i < m_purchasedItems.size(); ++i) {
                        Purchase purchase = m_purchasedItems.get(i);
                        m_ownedPurchaseDataList.add(purchase.getOriginalJson());
                        m_ownedPurchaseSignatureList.add(purchase.getSignature());
                        // Only the first product id of each purchase is recorded, so a purchase
                        // covering several products appears under its first id only.
                        m_ownedPurchasedItemList.add(purchase.getSkus().get(0));
                    }

                    for (int i = 0; i < m_pendingItems.size(); ++i) {
                        Purchase purchase = m_pendingItems.get(i);
                        m_pendingPurchaseDataList.add(purchase.getOriginalJson());
                        m_pendingPurchaseSignatureList.add(purchase.getSignature());
                        m_pendingPurchasedItemList.add(purchase.getSkus().get(0));
                    }
                    onResult.OnResult(true);
                }
                else
                {
                    onResult.OnResult(false);
                }
            }
        });
    }

    /* Gets a list of all the product IDs owned by the user */
    public ArrayList<String> GetOwnedPurchasedItemsArray() {
        // The field itself is returned, so PurchaseQuery copies its entries with addAll.
        return m_ownedPurchasedItemList;
    }

    /* Gets a list of all the purchase json data for the owned items*/
    public ArrayList<String> GetOwnedPurchasedDataArray() {
        return m_ownedPurchaseDataList;
    }

    /**
     * Signature of each owned purchase, index-aligned with the owned data list.
     */
    public ArrayList<String> GetOwnedDataSignatureArray() {
        return m_ownedPurchaseSignatureList;
    }

    /* Gets a list of all the product IDs pending for the user */
    public ArrayList<String> GetPendingPurchasedItemsArray() {
        return m_pendingPurchasedItemList;
    }

    /* Gets a list of all the purchase json data for product still pending */
    public ArrayList<String> GetPendingPurchasedDataArray() {
        return m_pendingPurchaseDataList;
    }

    /**
     * Signature of each pending purchase, index-aligned with the pending data list.
     */
    public ArrayList<String> GetPendingDataSignatureArray() {
        return m_pendingPurchaseSignatureList;
    }




    /* Log */
    private void Log(String string)
    {
        if(m_logEnabled == true) { Log.d(TAG, string); }
    }
}
