/*
 * Drives JsBridge the way the page would: it fetches the object the activity registered on its
 * WebView under "Android" and calls its methods from the test thread. It then checks the visible
 * results: views, SharedPreferences, toasts, the last javascript: URL loaded into the page and
 * lines logged by the library classes. Robolectric runs the test on the main looper thread, so
 * runOnUiThread inside the bridge executes at once and assertions can follow the calls directly.
 * launcher and logged are static so WebAppActivityTest can reuse them.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.ez.composer.R;
import com.premium.billing.PremiumBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    private WebAppActivity activity;
    private WebView webView;
    private JsBridge bridge;

    /**
     * Each call builds a fresh activity through create, start, resume and visible, and replaces
     * the activity, WebView and bridge fields, so a test may relaunch with another intent. The
     * WebView is taken to be the holder's first child.
     */
    private void launch(Intent intent)
    {
        activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    static Intent launcher()
    {
        // Same intent the home screen sends, with no data and no extras.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static boolean logged(String tag, String text)
    {
        // Substring match, so a check can name only part of a line; any one log line under the tag
        // is enough.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private String lastUrl()
    {
        // Calls into the page are made by loading javascript: URLs, so this returns the latest
        // such call.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void pageHidesAndShowsTheSplash()
    {
        launch(launcher());
        // Called twice to check that the second call adds nothing: the launch count in the
        // app_core preferences is still 1 afterwards.
        bridge.hideSplashScreen();
        bridge.hideSplashScreen();

        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals(1, activity.getSharedPreferences("app_core", Context.MODE_PRIVATE).getInt("launch_count", 0));
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        // A null title is expected to fall back to the default text "Loading...".
        bridge.showSplash(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Loading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
    }

    @Test
    public void pageReadsAndClearsTheOpenedFile()
    {
        Uri uri = Uri.parse("content://com.example.files/song.txt");
        // Registered before launch so that the ACTION_VIEW intent's URI resolves to these bytes
        // when the bridge reads it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream("C D E".getBytes(StandardCharsets.UTF_8)));
        launch(new Intent(Intent.ACTION_VIEW, uri));

        assertEquals("C D E", bridge.getPendingFile());
        bridge.clearPendingFile();
        // After clearing, the bridge answers null without reading the URI again.
        assertNull(bridge.getPendingFile());
    }

    @Test
    public void pageReadsTheShortcutExtra()
    {
        launch(launcher());
        // With no shortcut extra, the expected answer is the string "0", not null.
        assertEquals("0", bridge.getLaunchExtra());

        launch(launcher().putExtra("wac_shortcut_intent", "new-song"));
        assertEquals("new-song", bridge.getLaunchExtra());

        // When a shortcut name and EXTRA_TEXT are both given, the text, not the name, is expected.
        launch(launcher().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Drums").putExtra(Intent.EXTRA_TEXT, "Drum practice"));
        assertEquals("Drum practice", bridge.getLaunchExtra());
    }

    @Test
    public void premiumUpgradeAndPurchase() throws Exception
    {
        launch(launcher());
        assertFalse(bridge.isPremium());
        assertTrue(bridge.canShowPremiumUpgrade());
        bridge.showPremiumUpgrade();
        assertTrue(logged("AnalyticsTracker", "checkout EZ Composer Premium Upgrade via Google Play"));

        // Reaches the activity's private premiumBilling field by reflection, so renaming that
        // field breaks this test; completePurchase then plays back a finished purchase from the
        // "Google Play" source.
        Field billing = WebAppActivity.class.getDeclaredField("premiumBilling");
        billing.setAccessible(true);
        ((PremiumBilling) billing.get(activity)).completePurchase("Google Play");

        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
        // The premium state is pushed to the page by loading this javascript: URL.
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastUrl());
        assertTrue(logged("MarketClient", "purchase 2.99"));
        assertTrue(logged("AnalyticsTracker", "purchase EZ Composer Premium Upgrade from Google Play for 2.99"));
        assertTrue(bridge.isPremium());
        assertFalse(bridge.canShowPremiumUpgrade());
    }

    @Test
    public void scoresReachTheScoresClient()
    {
        launch(launcher());
        bridge.submitScore("high", 120);
        bridge.submitScoreWithTag("high", 130, "jazz");
        bridge.unlockAchievementByName("first-song");
        bridge.reportEvent("song", "saved", "demo");
        bridge.sendScoreEvent("song", "shared", "demo");
        assertTrue(logged("ScoresClient", "score high 120"));
        assertTrue(logged("ScoresClient", "score high 130 jazz"));
        assertTrue(logged("ScoresClient", "achievement first-song"));
        assertTrue(logged("ScoresClient", "report song/saved/demo"));
        assertTrue(logged("ScoresClient", "send song/shared/demo"));

        // Enabling and then refreshing is expected to end with the page told to show its Play
        // Games button.
        bridge.setPlayGamesEnabled(true);
        bridge.refreshScores();
        assertEquals("javascript:setPlayGamesButtonVisible(true)", lastUrl());
    }

    @Test
    public void analyticsAndMarketEvents()
    {
        launch(launcher());
        bridge.logAnalyticsEvent("Song", "Saved", "Demo", true);
        bridge.trackEvent("Song", "Export", "Demo");
        assertTrue(logged("AnalyticsTracker", "event Song/Saved/Demo"));
        // trackEvent goes to the market client together with the app key, while logAnalyticsEvent
        // goes to the analytics tracker.
        assertTrue(logged("MarketClient", "event ez-composer-key Song/Export/Demo"));
    }

    @Test
    public void audioFocusRequestedAndAbandoned()
    {
        launch(launcher());
        bridge.requestAudioFocus();
        assertTrue(bridge.isAudioFocused());
        bridge.abandonAudioFocus();
        assertFalse(bridge.isAudioFocused());
    }

    @Test
    public void pageShowsTheInterstitial()
    {
        launch(launcher());
        bridge.showInterstitial();
        // The interstitial set at launch is expected to log its show call under the same name it
        // was loaded with.
        assertTrue(logged("InterstitialAds", "show admob-interstitial-ez-composer"));
    }
}
