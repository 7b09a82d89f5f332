/*
 * Exposes native features to the web page. Each @JavascriptInterface method can be called from the
 * page's JavaScript and hands the call to the owning WebAppActivity, which supplies every result
 * except the opened file's text. WebView runs these methods on its own bridge thread rather than
 * the UI thread. So the calls that change views are posted with runOnUiThread, while the rest call
 * the activity directly from that thread. The bridge itself keeps only the URI the app was opened
 * with, which getPendingFile and clearPendingFile read and clear, and the interstitial object,
 * which setAds can swap.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.bravimex.apps.library.BannerAds;
import com.bravimex.apps.library.InterstitialAds;
import com.premium.billing.PremiumBilling;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

// the page's bridge, registered as "Android"
public class JsBridge
{
    /**
     * Target of every delegated call; it also supplies the content resolver that getPendingFile
     * reads through.
     */
    private final WebAppActivity activity;
    /**
     * URI of the file the activity was opened with; null means no file, and after construction
     * only clearPendingFile sets it to null.
     */
    private Uri pendingUri;
    /**
     * May be null, in which case showInterstitial does nothing; setAds replaces it.
     */
    private InterstitialAds interstitialAds;

    public JsBridge(WebAppActivity activity, ArrayList<View> ads, File contentFolder, Uri pendingUri,
                    InterstitialAds interstitialAds, PremiumBilling premiumBilling, BannerAds bannerAds)
    {
        this.activity = activity;
        this.pendingUri = pendingUri;
        this.interstitialAds = interstitialAds;
    }

    /**
     * Swaps the interstitial that later showInterstitial calls use; passing null turns those calls
     * into no-ops.
     */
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

    @JavascriptInterface
    public void hideSplashScreen()
    {
        // Posted to the UI thread because Android throws when views are touched from the bridge
        // thread; the page's call returns before the splash is actually hidden.
        activity.runOnUiThread(() -> activity.hideSplashScreen());
    }

    @JavascriptInterface
    public void showSplash(String title)
    {
        activity.runOnUiThread(() -> activity.showSplash(title));
    }

    @JavascriptInterface
    public void markPageReady()
    {
        // Not posted: the activity method runs directly on the bridge thread before this call
        // returns to the page.
        activity.markPageReady();
    }

    @JavascriptInterface
    public boolean isPremium()
    {
        return activity.isPremium();
    }

    @JavascriptInterface
    public boolean canShowPremiumUpgrade()
    {
        return activity.canShowPremiumUpgrade();
    }

    @JavascriptInterface
    public void showPremiumUpgrade()
    {
        activity.runOnUiThread(() -> activity.showPremiumUpgrade());
    }

    @JavascriptInterface
    public void showInterstitial()
    {
        // Skipped when no interstitial is set; showing is posted to the UI thread, so the page
        // cannot learn from this call whether an ad appeared.
        if (interstitialAds != null)
        {
            activity.runOnUiThread(() -> interstitialAds.show());
        }
    }

    @JavascriptInterface
    public void submitScore(String board, int score)
    {
        activity.submitScore(board, score);
    }

    @JavascriptInterface
    public void submitScoreWithTag(String board, int score, String tag)
    {
        activity.submitScoreWithTag(board, score, tag);
    }

    @JavascriptInterface
    public void unlockAchievementByName(String achievement)
    {
        activity.unlockAchievementByName(achievement);
    }

    @JavascriptInterface
    public void reportEvent(String item, String action, String label)
    {
        activity.reportEvent(item, action, label);
    }

    @JavascriptInterface
    public void sendScoreEvent(String item, String action, String label)
    {
        activity.sendScoreEvent(item, action, label);
    }

    @JavascriptInterface
    public void setPlayGamesEnabled(boolean enable)
    {
        activity.setPlayGamesEnabled(enable);
    }

    @JavascriptInterface
    public void refreshScores()
    {
        activity.refreshScores();
    }

    @JavascriptInterface
    public void disconnectScores()
    {
        activity.disconnectScores();
    }

    @JavascriptInterface
    public void logAnalyticsEvent(String category, String title, String info, boolean analytics)
    {
        activity.logAnalyticsEvent(category, title, info, analytics);
    }

    @JavascriptInterface
    public void trackEvent(String category, String action, String title)
    {
        activity.trackEvent(category, action, title);
    }

    @JavascriptInterface
    public void requestAudioFocus()
    {
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void abandonAudioFocus()
    {
        activity.abandonAudioFocus();
    }

    @JavascriptInterface
    public boolean isAudioFocused()
    {
        return activity.isAudioFocused();
    }

    @JavascriptInterface
    public boolean isTvMode()
    {
        return activity.isTvMode();
    }

    @JavascriptInterface
    public boolean isDarkTheme()
    {
        return activity.isDarkTheme();
    }

    @JavascriptInterface
    public String getLaunchExtra()
    {
        return activity.getLaunchExtra();
    }

    @JavascriptInterface
    public String getAppKey()
    {
        return activity.getAppKey();
    }

    // the text of the file the app was opened with, or null
    @JavascriptInterface
    public String getPendingFile()
    {
        // Reopens the URI on every call, so the page can read the same file again until
        // clearPendingFile runs.
        if (pendingUri == null)
        {
            return null;
        }
        // A missing or unreadable URI throws from the resolver or from read and lands in the catch
        // below. If the resolver returns null, read throws NullPointerException, which is also
        // caught, so every failure looks to the page like no file.
        try (InputStream in = activity.getContentResolver().openInputStream(pendingUri))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 1 KB chunks until read returns -1 at end of stream; a 2500-byte file takes
            // three reads of 1024, 1024 and 452 bytes, and the whole file is held in memory.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
            // split across two chunks is still decoded whole.
            return out.toString("UTF-8");
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    @JavascriptInterface
    public void clearPendingFile()
    {
        // Cleared here first so a later getPendingFile returns null without opening anything,
        // whatever the activity does next.
        pendingUri = null;
        activity.clearPendingFile();
    }
}
