/*
 * Stand-in for the billing service (not available here): it answers unpaid and refuses market licence
 * keys. Only a test's own call to completePurchase() completes a purchase.
 */
package com.premium.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class PremiumBilling
{
    private static final String TAG = "PremiumBilling";
    private final String storeType;
    private PurchaseListener purchaseListener;
    private boolean premium = false;

    public interface PurchaseListener
    {
        void onPurchaseComplete(String purchaseData);
    }

    public PremiumBilling(Activity activity, String storeType, String paypalId, String subscriptionSku, String premiumSku, String amazonSku)
    {
        this.storeType = storeType;
    }

    public void setPurchaseListener(PurchaseListener listener)
    {
        purchaseListener = listener;
    }

    public void start()
    {
        Log.d(TAG, "start store " + storeType);
    }

    public void resume()
    {
    }

    public void destroy()
    {
    }

    public boolean isPremium()
    {
        return premium;
    }

    public void redeemMarketLicense(File licenseFile, String marketId, String appName)
    {
        Log.d(TAG, "market licence " + licenseFile + " for " + appName + " on " + marketId + " refused");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "activity result " + requestCode + " " + resultCode);
    }

    // for tests only: completes a purchase as the store would
    public void completePurchase(String purchaseData)
    {
        premium = true;
        if (purchaseListener != null)
        {
            purchaseListener.onPurchaseComplete(purchaseData);
        }
    }
}
