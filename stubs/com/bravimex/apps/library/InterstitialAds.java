/*
 * Stand-in for the maker's interstitial ad service (not available here): logs one line under the tag
 * "InterstitialAds" for each call; it shows no ad.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.util.Log;

public class InterstitialAds
{
    private static final String TAG = "InterstitialAds";
    private final String interstitialId;

    public InterstitialAds(Activity activity, String storeType, String interstitialId, String colorTvId, String appId)
    {
        this.interstitialId = interstitialId;
    }

    public void load()
    {
        Log.d(TAG, "load " + interstitialId);
    }

    public void show()
    {
        Log.d(TAG, "show " + interstitialId);
    }

    public void setAmazonId(String amazonId)
    {
        Log.d(TAG, "amazon " + amazonId);
    }

    public void setMobfoxId(String mobfoxId)
    {
        Log.d(TAG, "mobfox " + mobfoxId);
    }

    public void pause()
    {
        Log.d(TAG, "pause " + interstitialId);
    }

    public void resume()
    {
        Log.d(TAG, "resume " + interstitialId);
    }
}
