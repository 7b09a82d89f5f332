/*
 * Stand-in for the maker's library class AppCore (not available here): the app's configuration as
 * WebAppApplication hands it in, a launch counter in SharedPreferences and plain AlertDialogs for the
 * launch popup and the premium prompt.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public class AppCore
{
    private final String storeType;
    private final String appId;
    private final String appKey;
    private final String appSecret;
    private final String developerId;
    private final String analyticsId;
    private final String packageId;
    private final boolean launchPopupEnabled;

    public AppCore(Context context, String storeType, String appId, String appKey, String appSecret, String developerId,
                   String analyticsId, String packageId, boolean launchPopupEnabled)
    {
        this.storeType = storeType;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.developerId = developerId;
        this.analyticsId = analyticsId;
        this.packageId = packageId;
        this.launchPopupEnabled = launchPopupEnabled;
    }

    public String getStoreType()
    {
        return storeType;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public String getAppSecret()
    {
        return appSecret;
    }

    public String getDeveloperId()
    {
        return developerId;
    }

    public String getAnalyticsId()
    {
        return analyticsId;
    }

    public String getPackageId()
    {
        return packageId;
    }

    public void onLaunch(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("app_core", Context.MODE_PRIVATE);
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
    }

    public boolean isLaunchPopupEnabled()
    {
        return launchPopupEnabled;
    }

    public void showLaunchPopup(Activity activity)
    {
        int launches = activity.getSharedPreferences("app_core", Context.MODE_PRIVATE).getInt("launch_count", 0);
        new AlertDialog.Builder(activity).setMessage("Welcome! Launch " + launches + ".").setPositiveButton("OK", null).show();
    }

    public void showPremiumPrompt(Activity activity)
    {
        new AlertDialog.Builder(activity).setMessage("Upgrade to Premium to remove ads.").setPositiveButton("OK", null).show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d("AppCore", "permissions result " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
