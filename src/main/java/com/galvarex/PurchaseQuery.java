/*
 * Runs the purchase lookups for in-app products and subscriptions, each through its own
 * PurchaseInformationQuery, and merges their results. BeginQuery counts how many supported types
 * it will query, starts them, and each callback decrements that shared counter. The callback that
 * brings the counter to zero calls Complete, which copies owned and pending ids, data and
 * signatures from every type whose query succeeded into this object's lists. It then reports
 * whether any type succeeded. GetPurchaseDataForProduct searches the merged owned data by product
 * id.
 */
package com.galvarex;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages and coordinates querying all available purchases
 */
public class PurchaseQuery {


    /**
     * Set from the in-app callback's result and read by Complete and GotIap; m_gotSubs does the
     * same for subscriptions.
     */
    private boolean m_gotIap = false;
    private boolean m_gotSubs = false;

    private boolean             m_iapSupported = false;
    private boolean             m_subsSupported = false;
    private boolean m_logEnabled = false;
    private BillingClient m_billingClient = null;



    public PurchaseQuery( BillingClient billingClient, boolean iapSupported, boolean subsSupported, boolean logEnabled )
    {
        m_billingClient = billingClient;
        m_gotIap = false;
        m_gotSubs = false;

        m_iapSupported = iapSupported;
        m_subsSupported = subsSupported;

        m_logEnabled = logEnabled;
    }

    /* Request the details of the queried purchases; initial call to begin query */
    public void BeginQuery( final AsyncResult onQueryEnd)
    {
        // New lists on each run, so entries from an earlier query are not carried into this one.
        m_purchasedItems = new ArrayList<String>();
        m_purchasedData = new ArrayList<String>();
        m_purchasedSignature = new ArrayList<String>();
        m_pendingItems = new ArrayList<String>();
        m_pendingData = new ArrayList<String>();
        m_pendingSignature = new ArrayList<String>();


        final PurchaseInformationQuery iapQuery = new PurchaseInformationQuery(BillingClient.SkuType.INAPP, m_billingClient, m_logEnabled);
        final PurchaseInformationQuery subsQuery = new PurchaseInformationQuery(BillingClient.SkuType.SUBS, m_billingClient, m_logEnabled);

        // A one-element array lets the anonymous callbacks change the count; with both types
        // supported it starts at 2, the first callback takes it to 1 and the second to 0, which
        // triggers Complete.
        final int[] toAwait = {0}; // Number of queries still outstanding
        if(m_iapSupported)
        {
            ++toAwait[0];
        }
        if( m_subsSupported)
        {
            ++toAwait[0];
        }


        if(m_iapSupported) {
            iapQuery.RequestPurchaseInfo(new AsyncResult() {
                @Override
                public void OnResult(boolean result) {
                    --toAwait[0];
                    // The flag is set before the count is checked, so Complete sees this result
                    // even when this callback is the last.
                    m_gotIap = result;

                    // Whichever callback finishes last calls Complete, in whatever order the two
                    // arrive.
                    if (toAwait[0] == 0)
                        Complete(iapQuery, subsQuery, onQueryEnd);
                }
            });
        }

        if(m_subsSupported) {
            subsQuery.RequestPurchaseInfo(new AsyncResult() {
                @Override
                public void OnResult(boolean result) {
                    --toAwait[0];
                    m_gotSubs = result;

                    if (toAwait[0] == 0)
                        Complete(iapQuery, subsQuery, onQueryEnd);
                }
            });
        }
    }

    private void Complete(PurchaseInformationQuery iapQuery, PurchaseInformationQuery subsQuery, AsyncResult resultListener)
    {
        // A failed type adds nothing while the other type's results are still merged; in-app
        // entries come before subscription entries.
        if(m_gotIap)
        {
            m_purchasedItems.addAll(iapQuery.GetOwnedPurchasedItemsArray());
            m_purchasedData.addAll(iapQuery.GetOwnedPurchasedDataArray());
            m_purchasedSignature.addAll(iapQuery.GetOwnedDataSignatureArray());
            m_pendingItems.addAll(iapQuery.GetPendingPurchasedItemsArray());
            m_pendingData.addAll(iapQuery.GetPendingPurchasedDataArray());
            m_pendingSignature.addAll(iapQuery.GetPendingDataSignatureArray());
        }

        if(m_gotSubs)
        {
            m_purchasedItems.addAll(subsQuery.GetOwnedPurchasedItemsArray());
            m_purchasedData.addAll(subsQuery.GetOwnedPurchasedDataArray());
            m_purchasedSignature.addAll(subsQuery.GetOwnedDataSignatureArray());
            m_pendingItems.addAll(subsQuery.GetPendingPurchasedItemsArray());
            m_pendingData.addAll(subsQuery.GetPendingPurchasedDataArray());
            m_pendingSignature.addAll(subsQuery.GetPendingDataSignatureArray());
        }

        // True when at least one type succeeded, even if no purchases were found.
        resultListener.OnResult( m_gotIap || m_gotSubs);
    }


    public boolean GotIap() {
        return m_gotIap;
    }
    public boolean GotSubs() {
        return m_gotSubs;
    }


    /**
     * Merged lists for both types; each type appends its ids, data and signatures together, so
     * index i in the three lists of a group refers to one purchase.
     */
    ArrayList<String>              m_purchasedItems= new ArrayList<String>();
    ArrayList<String>              m_purchasedData= new ArrayList<String>();
    ArrayList<String>              m_purchasedSignature= new ArrayList<String>();
    ArrayList<String>              m_pendingItems= new ArrayList<String>();
    ArrayList<String>              m_pendingData= new ArrayList<String>();
    ArrayList<String>              m_pendingSignature= new ArrayList<String>();

    public ArrayList<String> GetPurchasedItems() { return m_purchasedItems; }
    public ArrayList<String> GetPurchasedData() { return m_purchasedData; }
    public ArrayList<String> GetPurchasedSignatures() { return m_purchasedSignature; }
    public ArrayList<String> GetPendingItems() { return m_pendingItems; }
    public ArrayList<String> GetPendingData() { return m_pendingData; }
    public ArrayList<String> GetPendingSignatures() { return m_pendingSignature; }

    /* Return the json purchase data associated with the purchase of the specified product (the one whose productId equals the provided parameter), or empty string if not found */
    public String GetPurchaseDataForProduct(String productId) {

        // Only owned purchase data is searched, not pending data.
        for(String data : m_purchasedData) {
            JSONObject purchaseData = null;
            try {purchaseData = new JSONObject(data);}
            catch ( JSONException e) { e.printStackTrace(); return ""; }
            // The first entry whose productId matches is returned as its raw JSON string.
            if( purchaseData.optString( "productId", "").equals(productId)) {
                return data;
            }
        }

        return "";
    }


}
