/*
 * Fetches SkuDetails for a list of product ids of one type from the billing client and collects
 * them. RequestProductInfo breaks the ids into chunks of at most MAX_ITEMS_PER_REQUEST and queues
 * them in m_idsListToCheck. DoRequest then sends one chunk at a time, starting the next only from
 * the callback of the previous one. Each answer is appended to m_skuInfoList, which GetSkuDetails
 * and GetProductInfoArray read after the final callback has fired. The chunk queue and the result
 * list are instance state, so one request should finish before another is started on the same
 * object.
 */
package com.galvarex;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries for item info, and requests information about a list of products in multiple sections
 */
public class ProductInformationQuery {


    private static final String  TAG = "ProductInformationQuery";

    public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
    public static final String DETAILS_LIST_KEY = "DETAILS_LIST";

    private static final int MAX_ITEMS_PER_REQUEST = 20; // Max # of items to fetch in a single request

    private boolean m_logEnabled = false;
    private String m_productType = "";
    BillingClient                          m_billingClient = null;
    private String[] m_productIds = null;
    /**
     * Queue of chunks not yet sent; DoRequest always takes from the front.
     */
    private ArrayList<ArrayList<String>> m_idsListToCheck = new ArrayList<ArrayList<String>>();
    /**
     * Results gathered across all chunks of the current request; emptied at the start of each
     * RequestProductInfo.
     */
    private ArrayList<SkuDetails> m_skuInfoList;


    ProductInformationQuery( String productType, BillingClient billingClient, String[] productIds, boolean logEnabled)
    {
        this.m_logEnabled = logEnabled;
        this.m_productType = productType;
        this.m_billingClient = billingClient;
        this.m_productIds = productIds;
        this.m_skuInfoList = new ArrayList<>();
    }
    public ArrayList<SkuDetails> GetSkuDetails() {
        return  m_skuInfoList;
    }
    /* Request the details of the specified products */
    public void RequestProductInfo( final AsyncResult onResult)
    {
        // A null or empty id array reports failure at once, without contacting the billing client.
        if(m_productIds == null)
        {
            onResult.OnResult(false);
            return;
        }

        if( m_productIds.length < 1)
        {
            onResult.OnResult(false);
            return;
        }

        Log("Requesting " + m_productType + " info for " + m_productIds.length + " items");

        // Clearing the results and replacing the queue keeps data from an earlier run out of this
        // one.
        m_skuInfoList.clear();
        ArrayList<String> tempIdList= new ArrayList<String>();
        m_idsListToCheck = new ArrayList<ArrayList<String>>();
        /* Split the id list into multiple requests as necessary */
        for (int i = 0; i < m_productIds.length; ++i) {
            tempIdList.add(m_productIds[i]);

            // A chunk is closed when it reaches the limit or at the last id; for 45 ids it closes
            // at i=19 (20 ids), i=39 (20 ids) and i=44 (5 ids), giving 3 requests.
            if( tempIdList.size() >= MAX_ITEMS_PER_REQUEST || i >= m_productIds.length-1) {
                if( tempIdList.size() > 0) {
                    m_idsListToCheck.add( tempIdList);
                    tempIdList = new ArrayList<String>();
                }
            }
        }

        Log("Request split into " + m_idsListToCheck.size() + " requests");

        DoRequest( onResult);
    }

    private void DoRequest( final AsyncResult onResult)
    {
        // The callback below recurses only while chunks remain, so this empty case can only arise
        // on the first call.
        if( m_idsListToCheck.size() < 1)
        {
            onResult.OnResult(false);
            return;
        }

        // The chunk is removed before it is queried, so the size check in the callback counts only
        // chunks still unsent.
        ArrayList<String> idsList = m_idsListToCheck.get(0);
        m_idsListToCheck.remove(0);
        Query(m_productType, idsList, new AsyncResultType<List<SkuDetails>>(){

            @Override
            public void OnResult(List<SkuDetails> skuDetailsList) {
                if( skuDetailsList != null)
                {
                    m_skuInfoList.addAll( skuDetailsList);
                }

                // When no chunks remain, overall success means at least one SkuDetails arrived
                // across all chunks; a chunk that returned nothing does not stop the chain.
                if( m_idsListToCheck.size() == 0)
                {
                    LogSKUList( m_skuInfoList);

                    onResult.OnResult(m_skuInfoList != null && m_skuInfoList.size() > 0);
                }
                else
                    DoRequest(onResult);
            }
        } );
    }


    /* Get the retrieved product info in a string array, each string containing one JSON object */
    public String[] GetProductInfoArray() {
        // Returns an empty array rather than null when nothing was fetched.
        if( m_skuInfoList == null || m_skuInfoList.size() == 0)
        {
            return new String[0];
        }

        ArrayList<String> strings = new ArrayList<String>();
        for(int i=0;i<m_skuInfoList.size();++i)
        {
            // Each element is the raw JSON of one SkuDetails, in chunk order as the answers
            // arrived.
            strings.add( m_skuInfoList.get(i).getOriginalJson());
        }

        if( strings.size() <= 0)
        {
            return new String[0];
        }

        String[] array = new String[strings.size()];
        for(int i=0;i<strings.size();++i)
        {
            array[i] = strings.get(i);
        }
        return array;
    }


    /* Query the details of the specified items and pass them to onResult */
    private void Query(final String type, final ArrayList<String> skuList, final AsyncResultType<List<SkuDetails>> onResult)
    {
        // A null list sends no query and does not invoke onResult.
        if( skuList != null) {
            for(int i=0;i< skuList.size(); ++i)
            {
                Log( skuList.get(i));
            }

            SkuDetailsParams skuQueryParams = SkuDetailsParams.newBuilder().setSkusList( skuList).setType( type).build();

            m_billingClient.querySkuDetailsAsync( skuQueryParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                    // A fresh, non-null list is passed on in every case, so DoRequest can always
                    // move to the next chunk.
                    List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();

                    // Any code other than OK is treated as no results.
                    if( result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if( list != null && list.size() > 0)
                            skuDetailsList.addAll( list);
                    }

                    onResult.OnResult( skuDetailsList);
                }
            });
        }
    }
    /**
     * Writes the raw JSON of each entry, only when logging is enabled.
     */
    private void LogSKUList(List<SkuDetails> skuDetails) {
        if (!m_logEnabled) {
            return;
        }

        Log("skuDetails contents: ");
        if(skuDetails == null)
        {
            Log("Null skuDetails");
            return;
        }
        else {
            for (int i = 0; i < skuDetails.size(); ++i) {
                Log(skuDetails.get(i).getOriginalJson());
            }
        }
    }

    private void Log(String string)
    {
        if(m_logEnabled == true) { Log.d(TAG, string); }
    }

}
