package com.bravimex.webapp.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bravimex.apps.library.BannerAds;
import com.bravimex.apps.library.InterstitialAds;
import com.premium.billing.PremiumBilling;

import java.io.File;
import java.util.ArrayList;

// the page's bridge, registered as "Android"
public class JsBridge
{
    private final WebAppActivity activity;
    private final Uri pendingUri;
    private InterstitialAds interstitialAds;

    public JsBridge(WebAppActivity activity, ArrayList<View> ads, File contentFolder, Uri pendingUri,
                    InterstitialAds interstitialAds, PremiumBilling premiumBilling, BannerAds bannerAds)
    {
        this.activity = activity;
        this.pendingUri = pendingUri;
        this.interstitialAds = interstitialAds;
    }

    public void setAds(BannerAds bannerAds, InterstitialAds interstitialAds)
    {
        this.interstitialAds = interstitialAds;
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onCameraPermissionGranted()
    {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }
}
