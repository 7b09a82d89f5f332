/*
 * Stand-in for the maker's banner ad service (not available here): show() puts one plain placeholder
 * view (a solid bar with the word "Ad") into the container and makes it visible, unless ads are blocked;
 * the other calls log one line under the tag "BannerAds".
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerAds
{
    private static final String TAG = "BannerAds";
    private final Activity activity;
    private final String bannerId;
    private final boolean adsBlocked;

    public BannerAds(Activity activity, String storeType, String appId, String admobAppId, String bannerId, boolean adsBlocked, VideoAds videoAds)
    {
        this.activity = activity;
        this.bannerId = bannerId;
        this.adsBlocked = adsBlocked;
    }

    public void setAnalytics(AnalyticsTracker analytics)
    {
    }

    public void setAmazonId(String amazonId)
    {
        Log.d(TAG, "amazon " + amazonId);
    }

    public void setMobfoxId(String mobfoxId)
    {
        Log.d(TAG, "mobfox " + mobfoxId);
    }

    public void setFacebookPlacementId(String placementId)
    {
        Log.d(TAG, "facebook " + placementId);
    }

    public void show(ViewGroup container, String theme)
    {
        if (adsBlocked)
        {
            Log.d(TAG, "blocked " + bannerId);
            return;
        }
        boolean light = "light".equals(theme);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(light ? Color.LTGRAY : Color.DKGRAY);
        placeholder.setTextColor(light ? Color.BLACK : Color.WHITE);
        container.removeAllViews();
        container.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * activity.getResources().getDisplayMetrics().density));
        container.setVisibility(View.VISIBLE);
        Log.d(TAG, "show " + bannerId + " " + theme);
    }

    public void pause()
    {
        Log.d(TAG, "pause " + bannerId);
    }

    public void resume()
    {
        Log.d(TAG, "resume " + bannerId);
    }

    public void destroy()
    {
        Log.d(TAG, "destroy " + bannerId);
    }
}
