/*
 * Stand-in for the maker's analytics library (an outside server, not available here): logs one line
 * under the tag "AnalyticsTracker" for each hit it would send.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker
{
    private static final String TAG = "AnalyticsTracker";
    private String trackingId;

    public AnalyticsTracker(Context context)
    {
    }

    public void setTrackingId(String trackingId)
    {
        this.trackingId = trackingId;
        Log.d(TAG, "tracking id " + trackingId);
    }

    public void addSupplementalTracker(String trackingId, String appName)
    {
        Log.d(TAG, "supplemental tracker " + trackingId + " for " + appName);
    }

    public void trackScreen(String screen, boolean now)
    {
        Log.d(TAG, trackingId + " screen " + screen);
    }

    public void trackEvent(String category, String action, String label, boolean analytics)
    {
        Log.d(TAG, trackingId + " event " + category + "/" + action + "/" + label);
    }

    public void trackCheckout(String item, String adapter)
    {
        Log.d(TAG, trackingId + " checkout " + item + " via " + adapter);
    }

    public void trackPurchase(String item, String source, double price)
    {
        Log.d(TAG, trackingId + " purchase " + item + " from " + source + " for " + price);
    }
}
