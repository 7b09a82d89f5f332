/*
 * Stand-in for the maker's market client (an outside server, not available here): logs one line under
 * the tag "MarketClient" for each call it would send.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.util.Log;

public class MarketClient
{
    private static final String TAG = "MarketClient";
    private final String marketId;
    private final String deviceType;

    public MarketClient(Activity activity, String marketId, String storeType, boolean tvMode, String deviceType)
    {
        this.marketId = marketId;
        this.deviceType = deviceType;
    }

    public void register(String appKey)
    {
        Log.d(TAG, "register " + appKey + " on " + marketId + " as " + deviceType);
    }

    public void trackEvent(String appKey, String category, String action, String title)
    {
        Log.d(TAG, "event " + appKey + " " + category + "/" + action + "/" + title);
    }

    public void reportPurchase(String price)
    {
        Log.d(TAG, "purchase " + price + " on " + marketId);
    }
}
