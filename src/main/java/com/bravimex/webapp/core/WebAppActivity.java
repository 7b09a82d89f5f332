/*
 * Hosts a single-activity HTML5 app inside a custom WebView and connects it to native services.
 * onCreate applies the window theme, reads the launch intent, builds the analytics, market and
 * billing objects and moves old saved data, then hands off to finishInit, which builds the WebView
 * and its JsBridge, picks the start page, sets up ads and loads the page on a posted task. Native
 * events reach the page as "javascript:" calls through loadUrl: gamepad and remote keys, stick
 * movement, Back and Menu, lifecycle changes and premium state. The page calls back through the
 * bridge into public methods such as hideSplashScreen, submitScore and refreshBannerAds. Camera
 * and microphone requests from the page wait on runtime permission results, and a crashed render
 * process is replaced by a new WebView that reloads the start page.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.library.AnalyticsTracker;
import com.bravimex.apps.library.AppCore;
import com.bravimex.apps.library.BannerAds;
import com.bravimex.apps.library.IntentParser;
import com.bravimex.apps.library.InterstitialAds;
import com.bravimex.apps.library.MarketClient;
import com.bravimex.apps.library.PremiumChecker;
import com.bravimex.apps.library.ThemeHelper;
import com.bravimex.apps.library.VideoAds;
import com.bravimex.apps.scores.ScoresClient;
import com.bravimex.ez.composer.R;
import com.premium.billing.PremiumBilling;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Most fields are filled once during onCreate and finishInit and are then read by the input, ad
 * and lifecycle callbacks. Many methods null-check them because they can run before setup ends or
 * after the WebView has been torn down.
 */
public class WebAppActivity extends AppCompatActivity
{
    private static boolean sDebugMode = false;

    /**
     * Holds a WebView permission request while the camera permission dialog is open.
     * onRequestPermissionsResult later grants or denies it, or moves it to mPendingAudioRequest if
     * it also asks for the microphone.
     */
    private PermissionRequest mPendingCameraRequest;
    /**
     * Holds a WebView permission request that waits on the microphone permission result, code 143,
     * which then grants or denies it.
     */
    private PermissionRequest mPendingAudioRequest;
    /**
     * Set in finishInit to the upper or lower ad container, depending on banner_ad_on_top. It must
     * be set before setUpWebView, which hands it to JsBridge, and it is cleared and hidden
     * whenever banners must not show.
     */
    private RelativeLayout adContainer;
    private FrameLayout splashLayout;
    /**
     * While this overlay is visible, dispatchKeyEvent and onGenericMotionEvent skip the gamepad
     * mapping and use default handling. Back or B hides it.
     */
    private FrameLayout overlayLayout;
    private WebAppWebView webView;
    private JsBridge jsBridge;
    private DisplayMetrics displayMetrics;
    /**
     * Read from gplay_no_ads_period in finishInit, then forced to false by setUpAds for every
     * store type except "2". While it is true, refreshBannerAds hides banners.
     */
    private boolean noAdsPeriod = false;
    /**
     * Stays "0" unless the store type is "2" or "3", each of which reads its own resource. It is
     * passed to InterstitialAds.
     */
    private String colorTvId = "0";
    private File contentFolder;
    private Toolbar toolbar;
    /**
     * Starts as "0". onCreate replaces it with the longer shortcut title or subtitle, and then
     * with the wac_shortcut_intent extra if one is present. The page reads it through
     * getLaunchExtra.
     */
    private String launchExtra = "0";
    /**
     * toggleOverlay does nothing while this is false.
     */
    boolean overlayEnabled = false;
    /**
     * Read from the i_fgm resource in onCreate. When true, isPremium returns true before any
     * billing or checker is asked.
     */
    boolean forcePremium = false;
    /**
     * lockOrientation sets this only when it pins a landscape orientation. Portrait choices leave
     * it unchanged.
     */
    private boolean orientationLocked = false;
    /**
     * Set to true in onCreate and onResume and to false in onPause. isActivityResumed reports it.
     */
    private boolean resumed = false;
    /**
     * Decided once in onCreate from the UI mode. On TV, banners, the launch popup and extra ad
     * networks are skipped, and isDarkTheme always returns true.
     */
    private boolean tvMode = false;
    /**
     * Mirrors the last known audio focus. Both the focus listener and the request and abandon
     * methods update it.
     */
    private boolean audioFocused = false;
    private boolean initialized = false;
    /**
     * Set when the launch intent parser reports the source "amk". onCreate clears it after passing
     * the intent's file to redeemMarketLicense, and that file is then not kept as pendingFile.
     */
    private boolean amkPending = false;
    /**
     * Created empty in onCreate. onCreateOptionsMenu turns each entry into a menu item and returns
     * false if the list is still null.
     */
    private ArrayList<MenuEntry> menuItems;
    /**
     * Either the bundled asset index page or the server URL built in finishInit.
     * shouldOverrideUrlLoading also uses it as a prefix for pages that may stay inside the
     * WebView.
     */
    private String startUrl;
    /**
     * Only its lightness is used, in onCreateOptionsMenu: a light colour gives dark icons and a
     * dark colour gives white icons.
     */
    public String themeColor = "#333333";
    /**
     * The app's internal files directory, set in onCreate. It is the target of the data move and
     * becomes contentFolder through finishInit.
     */
    private String filesPath = null;
    /**
     * The colour string stored under the "app_theme" preference, defaulting to "#000000".
     * ThemeHelper turns it into the banner theme.
     */
    private String appTheme;
    /**
     * Reported by isTransparent. onRenderProcessGone sets it to true.
     */
    private boolean transparentMode = false;

    /**
     * "none" until onCreate sets it to "phone", "tablet", "tv" or "firetv". It is passed to
     * MarketClient.
     */
    private String deviceType = "none";
    /**
     * Starts at 240 and is replaced by the real display density in onCreate. dpToPx divides it by
     * 160.
     */
    private float densityDpi = 240;

    // checks
    private boolean pageReady = false;

    // intents
    private Uri pendingUri;
    /**
     * pendingFile and pendingUri come from the launch intent unless it is a license redemption.
     * Only pendingUri is passed to JsBridge, at the time the WebView is built, and
     * clearPendingFile drops both.
     */
    private File pendingFile;

    // input controllers
    private ArrayList<Integer> gamepadDeviceIds;
    /**
     * Rebuilt with gamepadDeviceIds by refreshInputDevices. Holds remote-style devices whose keys
     * go through onControllerButtonDown and onControllerButtonUp.
     */
    private ArrayList<Integer> keyboardDeviceIds;
    /**
     * One GamepadState per gamepad id, filled together with gamepadDeviceIds, so every id in that
     * list has an entry here. The flags make held directions send exactly one down and one up
     * event.
     */
    private TreeMap<Integer, GamepadState> gamepadStates;

    // core
    private WebAppApplication app;
    /**
     * The shared app configuration taken from WebAppApplication in onCreate. Almost every branch
     * on store type reads getStoreType from it.
     */
    private AppCore config;
    private AnalyticsTracker analytics;
    private VideoAds videoAds;
    private BannerAds bannerAds;
    private MarketClient marketClient;
    private PremiumChecker premiumChecker;

    /**
     * Created and started in onCreate. isPremium asks it, onActivityResult always forwards to it,
     * and its purchase listener calls onPremiumPurchased.
     */
    private PremiumBilling premiumBilling;
    private ScoresClient scoresClient;
    private InterstitialAds interstitialAds;


    // AD PROPERTIES
    private boolean adsBlocked = false;
    /**
     * Copied from config in onCreate and again in finishInit. It is given to PremiumBilling to
     * choose the billing path.
     */
    private String storeType;
    /**
     * These ids are read from string resources in finishInit. A value of "0" means the network is
     * not configured, and setUpAds skips it.
     */
    private String apeMarketId;
    private String admobAppId;
    private String admobBannerId;
    private String admobInterstitialId;
    private String facebookPlacementId;
    private String mobfoxId;
    private String amazonId;

    /**
     * Stays null until near the end of finishInit. Until then, requestAudioFocus and
     * abandonAudioFocus return without doing anything.
     */
    private AudioManager audioManager;
    /**
     * Keeps audioFocused in step with focus changes. A permanent loss also abandons focus, a
     * transient loss only clears the flag, and other change codes leave the flag as it was.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocused = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    audioFocused = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocused = false;
                    break;
            }
        }
    };
    /**
     * Set from the page through setPlayGamesEnabled. updatePlayGamesButton only calls into the
     * page while this is true.
     */
    private boolean playGamesVisible = false;
    /**
     * True only until the first hideSplashScreen call, so the launch popup, premium prompt and
     * first banner load run once per activity instance.
     */
    private boolean firstCreate = true;
    /**
     * Refreshes the page's sign-in button after every sign-in result, whether or not it succeeded.
     */
    private ScoresClient.SignInListener scoresListener = new ScoresClient.SignInListener()
    {
        @Override
        public void onSignInResult(Boolean authenticated)
        {
            updatePlayGamesButton();
        }

    };

    String pendingMessage = null;

    /**
     * Turns a gamepad key press into a gamepadDown call. D-pad directions are debounced through
     * GamepadState: auto-repeated ACTION_DOWN events from a held D-pad send nothing more. Face,
     * shoulder, thumb, start and select buttons keep no state and send again on every repeat.
     * Returns false for unmapped keys so dispatchKeyEvent keeps looking. The caller must pass an
     * id from gamepadDeviceIds, because gamepadStates.get is not null-checked.
     */
    private boolean onGamepadButtonDown(int keyCode, int gamepadId)
    {
        String key = null;
        String gamepad = null; // a//b//x//y//lb//rb//start//select
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                gamepad = "up";
                // The up, down, left and right flags are shared with the left stick in
                // onGamepadAxis. A D-pad press and the stick pushed the same way count as one held
                // direction.
                if (!gamepadStates.get(gamepadId).up)
                {
                    sendGamepadDown(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).up = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                gamepad = "down";
                if (!gamepadStates.get(gamepadId).down)
                {
                    sendGamepadDown(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).down = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                gamepad = "left";
                if (!gamepadStates.get(gamepadId).left)
                {
                    sendGamepadDown(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).left = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                gamepad = "right";
                if (!gamepadStates.get(gamepadId).right)
                {
                    sendGamepadDown(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).right = true;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                // For buttons, the second argument to the page is the device id as text. For
                // example, button A on device 7 sends gamepadDown('a','7').
                key = Integer.toString(gamepadId);
                gamepad = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                key = Integer.toString(gamepadId);
                gamepad = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                key = Integer.toString(gamepadId);
                gamepad = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                key = Integer.toString(gamepadId);
                gamepad = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                key = Integer.toString(gamepadId);
                gamepad = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                key = Integer.toString(gamepadId);
                gamepad = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                key = Integer.toString(gamepadId);
                gamepad = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                key = Integer.toString(gamepadId);
                gamepad = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                key = Integer.toString(gamepadId);
                gamepad = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                key = Integer.toString(gamepadId);
                gamepad = "rs";
                break;
            default:
                // Unmapped keys are not consumed, so dispatchKeyEvent goes on to the remote check
                // and then to default handling.
                return false;
        }
        sendGamepadDown(gamepad, key);
        return true;
    }

    /**
     * Turns analog axes into digital down and up events, with ±0.45 as the press threshold. Each
     * call makes at most one change, because every change returns at once; changes on other axes
     * are picked up by later move events. For example, AXIS_X at -0.6 with left clear sets left
     * and sends "left" down. A later event at -0.2 clears it and sends "left" up.
     */
    private boolean onGamepadAxis(MotionEvent event, int gamepadId)
    {
        String key = null;
        String gamepad = null; // a//b//x//y//lb//rb//start//select

        // gamepadStates exists only after refreshInputDevices has run, which first happens in
        // onResume.
        if (gamepadStates == null)
        {
            return false;
        }

        // Only an id in gamepadDeviceIds is handled, and it also has a GamepadState, so the get
        // calls below find an entry.
        for (int gId : gamepadDeviceIds)
        {
            if (gId == event.getDeviceId())
            {
                // left stick
                if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f)
                {
                    if (!gamepadStates.get(gId).left)
                    {
                        gamepadStates.get(gId).left = true;
                        sendGamepadDown("left", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).left)
                {
                    gamepadStates.get(gId).left = false;
                    sendGamepadUp("left", Integer.toString(gId));
                    return true;
                }
                // If the stick jumps from full left to full right in one event, the left release
                // is sent first and the call returns. The right press follows on the next move
                // event.
                if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f)
                {
                    if (!gamepadStates.get(gId).right)
                    {
                        gamepadStates.get(gId).right = true;
                        sendGamepadDown("right", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).right)
                {
                    gamepadStates.get(gId).right = false;
                    sendGamepadUp("right", Integer.toString(gId));
                    return true;
                }
                if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f)
                {
                    if (!gamepadStates.get(gId).up)
                    {
                        gamepadStates.get(gId).up = true;
                        sendGamepadDown("up", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).up)
                {
                    gamepadStates.get(gId).up = false;
                    sendGamepadUp("up", Integer.toString(gId));
                    return true;
                }
                if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f)
                {
                    if (!gamepadStates.get(gId).down)
                    {
                        gamepadStates.get(gId).down = true;
                        sendGamepadDown("down", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).down)
                {
                    gamepadStates.get(gId).down = false;
                    sendGamepadUp("down", Integer.toString(gId));
                    return true;
                }

                // right stick
                if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f)
                {
                    if (!gamepadStates.get(gId).rightLeft)
                    {
                        gamepadStates.get(gId).rightLeft = true;
                        sendGamepadDown("rleft", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).rightLeft)
                {
                    gamepadStates.get(gId).rightLeft = false;
                    sendGamepadUp("rleft", Integer.toString(gId));
                    return true;
                }
                if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f)
                {
                    if (!gamepadStates.get(gId).rightRight)
                    {
                        gamepadStates.get(gId).rightRight = true;
                        sendGamepadDown("rright", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).rightRight)
                {
                    gamepadStates.get(gId).rightRight = false;
                    sendGamepadUp("rright", Integer.toString(gId));
                    return true;
                }
                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f)
                {
                    if (!gamepadStates.get(gId).rightUp)
                    {
                        gamepadStates.get(gId).rightUp = true;
                        sendGamepadDown("rup", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).rightUp)
                {
                    gamepadStates.get(gId).rightUp = false;
                    sendGamepadUp("rup", Integer.toString(gId));
                    return true;
                }
                if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f)
                {
                    if (!gamepadStates.get(gId).rightDown)
                    {
                        gamepadStates.get(gId).rightDown = true;
                        sendGamepadDown("rdown", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).rightDown)
                {
                    gamepadStates.get(gId).rightDown = false;
                    sendGamepadUp("rdown", Integer.toString(gId));
                    return true;
                }

                // triggers
                if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f || event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f)
                {
                    if (!gamepadStates.get(gId).leftTrigger)
                    {
                        gamepadStates.get(gId).leftTrigger = true;
                        sendGamepadDown("lt", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).leftTrigger)
                {
                    gamepadStates.get(gId).leftTrigger = false;
                    sendGamepadUp("lt", Integer.toString(gId));
                    return true;
                }
                // The right trigger counts as pressed when any of three axes is above 0.45. It is
                // released only when all three fall to 0.45 or below.
                if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f || event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f || event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f)
                {
                    if (!gamepadStates.get(gId).rightTrigger)
                    {
                        gamepadStates.get(gId).rightTrigger = true;
                        sendGamepadDown("rt", Integer.toString(gId));
                        return true;
                    }
                }
                else if (gamepadStates.get(gId).rightTrigger)
                {
                    gamepadStates.get(gId).rightTrigger = false;
                    sendGamepadUp("rt", Integer.toString(gId));
                    return true;
                }
            }
        }

        // Also reached when the device is not a known gamepad or no axis crossed the threshold.
        // onGenericMotionEvent returns this value directly.
        return false;
    }

    /**
     * Builds a new WebAppWebView inside wvHolder with a new JsBridge, clients and settings.
     * finishInit calls it, and onRenderProcessGone calls it again after a crash. On the first
     * call, bannerAds and interstitialAds are still null, because setUpAds runs afterwards and
     * passes them in through jsBridge.setAds.
     */
    private void setUpWebView()
    {
        Log.d("WebAppCore", "setUpWebView");
        // The bridge gets the ad container as its only ad view, so adContainer must already be
        // set. finishInit sets it before calling this method.
        ArrayList<View> ads = new ArrayList<View>();
        ads.add(adContainer);

        FrameLayout holderView = findViewById(R.id.wvHolder);
        webView = new WebAppWebView(this);
        holderView.addView(webView);

        // A transparent page needs a transparent background and a software layer. The
        // hardware-layer step below is skipped in that case, so the software layer stays.
        if(this.allowsTransparency())
        {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // android » javascript
        jsBridge = new JsBridge(this, ads, contentFolder, pendingUri, interstitialAds, premiumBilling, bannerAds);
        // The page reaches the bridge under the name "Android". destroyWebView removes the same
        // name before teardown.
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new WebAppViewClient());
        webView.setWebChromeClient(new WebAppChromeClient());
        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAppCacheEnabled(true);

        // When the app runs from the server, cached copies are used before the network is tried.
        if (getString(R.string.run_from_server).contentEquals("1"))
        {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Turn on hardware acceleration, if possible (transparency keeps the software layer).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !this.allowsTransparency())
        {
            // Without transparency, drawing uses a hardware layer on API 11 and later.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

    }

    /**
     * Creates the interstitial and banner ad objects and picks which networks they use, based on
     * store type, TV mode and resource flags. Premium users return at once, so bannerAds and
     * interstitialAds stay null and later callers must null-check them. The bridge gets the new
     * objects at the end.
     */
    private void setUpAds()
    {
        Log.d("Web App Core", "SET UP ADS");
        if(isPremium())
        {
            Log.d("Web App Core", "WE ARE PREMIUM");
            return;
        }
        // check no ads period
        boolean admobOnly = false;
        if (config.getStoreType().contentEquals("2"))
        {
            // For store type "2", a no-ads period or the kid_glove_advertising flag blocks ads.
            // admobOnly is also read only in this branch.
            noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);
            if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsPeriod)
            {
                adsBlocked = true;
            }
            admobOnly = getResources().getBoolean(R.bool.admob_gplay_only);
        }
        else
        {
            // finishInit already read the no-ads resource for every store. This branch sets it
            // back to false, so only store type "2" honours it.
            noAdsPeriod = false;

        }

        // support Amazon fallback
        if (config.getStoreType().contentEquals("3") && admobOnly)
        {
            admobInterstitialId = "0";
            admobBannerId = "0";
        }

        interstitialAds = new InterstitialAds(this, config.getStoreType(), admobInterstitialId, colorTvId, config.getAppId());
        interstitialAds.load();

        // The extra networks are only set up off TV. On TV the interstitial keeps only what its
        // constructor was given.
        if (!tvMode)
        {
            // Amazon
            if (!amazonId.contentEquals("0"))
            {
                // The network is set for every store type except "2", where disable_recent_apps
                // set to "Y" blocks it. For example, store "2" with "N" sets it, store "2" with
                // "Y" logs AMAZON BLOCKED, and store "3" with "Y" sets it.
                if (!config.getStoreType().contentEquals("2") || !getString(R.string.disable_recent_apps).contentEquals("Y"))
                {
                    interstitialAds.setAmazonId(amazonId);
                }
                else
                {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
            }

            // Mobfox
            if (!adsBlocked)
            {
                // Unlike amazonId, mobfoxId is also skipped while adsBlocked is true.
                if (!mobfoxId.contentEquals("0"))
                {
                    if (!config.getStoreType().contentEquals("2") || !getString(R.string.disable_recent_apps).contentEquals("Y"))
                    {
                        interstitialAds.setMobfoxId(mobfoxId);
                    }
                    else
                    {
                        Log.d("Web App Core", "MOBFOX BLOCKED");

                    }
                }
            }
        }

        // videoAds was created in finishInit just before this method, so it is not null here.
        // adsBlocked is passed on so the banner object can act on it.
        bannerAds = new BannerAds(this, config.getStoreType(), config.getAppId(), admobAppId, admobBannerId, adsBlocked, videoAds);
        bannerAds.setAnalytics(analytics);

        if (!tvMode)
        {
            // Amazon
            if (!amazonId.contentEquals("0"))
            {
                if (!config.getStoreType().contentEquals("2") || !getString(R.string.disable_recent_apps).contentEquals("Y"))
                {
                    bannerAds.setAmazonId(amazonId);
                }
                else
                {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
            }

            // Mobfox
            if (!adsBlocked)
            {
                if (!mobfoxId.contentEquals("0"))
                {
                    if (!config.getStoreType().contentEquals("2") || !getString(R.string.disable_recent_apps).contentEquals("Y"))
                    {
                        bannerAds.setMobfoxId(mobfoxId);
                    }
                    else
                    {
                        Log.d("Web App Core", "MOBFOX BLOCKED");
                    }
                }
            }
            // Facebook audience placement
            if (!facebookPlacementId.contentEquals("0"))
            {
                bannerAds.setFacebookPlacementId(facebookPlacementId);
            }
        }

        // The bridge was built earlier in setUpWebView, so setUpWebView must run before this
        // method, as finishInit orders it.
        jsBridge.setAds(bannerAds, interstitialAds);
    }

    /**
     * Tears down the WebView after onDestroy's delay. If a WebView existed, the method ends the
     * process with System.exit(0), whether or not the holder was found. With no WebView it does
     * nothing.
     */
    private void destroyWebView()
    {
        if (webView != null)
        {
            FrameLayout holderView = findViewById(R.id.wvHolder);
            if (holderView != null)
            {
                if (jsBridge != null)
                {
                    // The bridge reference is dropped first, so nothing reaches the old bridge
                    // through this activity during teardown.
                    jsBridge = null;
                }
                holderView.removeView(webView);
                Log.d("WebAppCore", "destroy webview");
                webView.loadUrl("about:blank");

                webView.removeAllViews();
                webView.removeJavascriptInterface("Android");
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.onPause();
                webView.destroyDrawingCache();
                webView.pauseTimers();
                // destroy comes last, because a destroyed WebView must not be used again. The
                // field is cleared so loadUrl ignores later calls.
                webView.destroy();
                webView = null;
                holderView.removeAllViews();
            }
            else
            {
                Log.d("WebAppCore", "null holder");
            }

            System.exit(0);
        }
    }

    /**
     * Rebuilds the device lists and gamepad states from scratch, which also forgets any held
     * directions. A gamepad needs both the GAMEPAD and JOYSTICK source bits. A remote needs both
     * the KEYBOARD and DPAD bits and a non-alphabetic keyboard type, so full keyboards are left
     * out. One device can be in both lists.
     */
    private void refreshInputDevices()
    {
        gamepadDeviceIds = new ArrayList<Integer>();
        keyboardDeviceIds = new ArrayList<Integer>();
        gamepadStates = new TreeMap<Integer, GamepadState>();
        int[] deviceIds = InputDevice.getDeviceIds();

        for (int deviceId : deviceIds)
        {
            InputDevice device = InputDevice.getDevice(deviceId);
            int sources = device.getSources();


            // Verify that the device has both gamepad buttons and control sticks.
            if ((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
                    == (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
            {
                gamepadDeviceIds.add(deviceId);
                gamepadStates.put(deviceId, new GamepadState());
            }

            if ((sources & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD))
                    == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) &&
                    device.getKeyboardType()
                            == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
            {

                keyboardDeviceIds.add(deviceId);
            }
        }
    }

    private void resetOrientationFlag()
    {
        if (orientationLocked)
        {
            return;
        }
    }

    /**
     * Pins the current orientation by combining the display rotation with its current width and
     * height, so natural-landscape and natural-portrait devices both keep what is on screen. For
     * example, ROTATION_90 at 1920x1080 pins LANDSCAPE and sets orientationLocked, while
     * ROTATION_90 at 1080x1920 pins REVERSE_PORTRAIT.
     */
    private void lockOrientation()
    {

        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;

        switch (rotation)
        {
            case Surface.ROTATION_90:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            // At 180 degrees, a taller-than-wide display is upside-down portrait. Otherwise it is
            // reverse landscape, which counts as locked.
            case Surface.ROTATION_180:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                }
                break;
            case Surface.ROTATION_270:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationLocked = true;
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // Also covers ROTATION_0: a taller-than-wide display pins PORTRAIT, otherwise
            // LANDSCAPE with the lock flag set.
            default:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationLocked = true;
                }
                break;
        }
    }

    private void loadStartUrl()
    {
        loadUrl(startUrl);
    }

    /**
     * Second half of startup, run at the end of onCreate. It reads the ad ids, creates the scores
     * client, resolves the ad container, builds the WebView, picks the start URL, pins orientation
     * when banners may show, sets up ads and the audio manager, and posts the first page load. The
     * order matters: adContainer before setUpWebView, setUpWebView before setUpAds, and videoAds
     * before setUpAds.
     */
    private void finishInit(String path, String apptheme)
    {
        Log.d("WAC", "FINISH INIT");

        storeType = config.getStoreType();
        apeMarketId = getString(R.string.ape_market_id);
        admobAppId = getString(R.string.admob_app);
        admobBannerId = getString(R.string.admob_id);
        admobInterstitialId = getString(R.string.admob_interstitial);
        facebookPlacementId = getString(R.string.facebook_banner_placement_new);
        mobfoxId = getString(R.string.mobfox_id);
        amazonId = getString(R.string.amazon_id);

        // Reset to "0" so a store type other than "2" or "3" passes "0" to InterstitialAds.
        colorTvId = "0";
        if (config.getStoreType().contentEquals("2"))
        {
            colorTvId = getString(R.string.colortv_gplay);
        }
        if (config.getStoreType().contentEquals("3"))
        {
            colorTvId = getString(R.string.colortv_amazon);
        }

        // Without a scores id, scoresClient stays null, and every scores method in this class does
        // nothing.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0"))
        {
            scoresClient = new ScoresClient(this, config.getStoreType(), config.getAppKey(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), isTvMode());
            scoresClient.setSignInListener(scoresListener);
        }

        initialized = true;
        // The path becomes the content folder given to JsBridge in setUpWebView.
        contentFolder = new File(path);

        noAdsPeriod = getResources().getBoolean(R.bool.gplay_no_ads_period);

        // Picks the upper or lower container from the layout set in onCreate. findViewById depends
        // on setContentView having already run.
        if (getResources().getBoolean(R.bool.banner_ad_on_top))
        {
            adContainer = findViewById(R.id.ad_container_upper);
        }
        else
        {
            adContainer = findViewById(R.id.ad_container);
        }

        if(this.allowsTransparency())
        {
            // With transparency, the base layout fits the system windows but does not clip its
            // children to the padding.
            ConstraintLayout baseLayout = findViewById(R.id.base_layout_view);
            baseLayout.setFitsSystemWindows(true);
            baseLayout.setClipToPadding(false);
        }

        resetOrientationFlag();

        setUpWebView();
        // The default start page is the bundled asset index, which the view client always lets
        // load inside the WebView.
        startUrl = "file:///android_asset/html5/index.html";

        // check to run from server
        if (getString(R.string.run_from_server).contentEquals("1"))
        {
            String tvString = "0";
            if (tvMode)
            {
                tvString = "1";
            }
            // Server mode builds the path from the lowercased app name with spaces turned into
            // hyphens, a TV flag and the store type. For example, "My App" off TV on store "2"
            // gives my-app/androidhost/0/2/.
            startUrl = "https://www.hosting.example/" + this.getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" + tvString + "/" + config.getStoreType() + "/";
        }

        // Orientation is only pinned when banners can appear. Premium users and builds with
        // disable_banners set to anything other than "N" keep free rotation.
        if (!isPremium() && getString(R.string.disable_banners).contentEquals("N"))
        {
            // keep the current orientation while banners are shown
            lockOrientation();
        }

        videoAds = new VideoAds(this);

        setUpAds();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The start page loads from a task posted to the main thread 100 ms later, so it runs
        // after onCreate has returned.
        new Handler().postDelayed(() -> loadStartUrl(), 100);
    }

    /**
     * Mirror of onGamepadButtonDown for releases. A D-pad release sends gamepadUp only if that
     * direction's flag is set, so a release without a recorded press is consumed silently. Buttons
     * send gamepadUp on every ACTION_UP. The caller must pass an id from gamepadDeviceIds.
     */
    private boolean onGamepadButtonUp(int keyCode, int gamepadId)
    {
        String key = null;
        String gamepad = null; // a//b//x//y//lb//rb//start//select
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                gamepad = "up";
                if (gamepadStates.get(gamepadId).up)
                {
                    sendGamepadUp(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).up = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                gamepad = "down";
                if (gamepadStates.get(gamepadId).down)
                {
                    sendGamepadUp(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).down = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                gamepad = "left";
                if (gamepadStates.get(gamepadId).left)
                {
                    sendGamepadUp(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).left = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                gamepad = "right";
                if (gamepadStates.get(gamepadId).right)
                {
                    sendGamepadUp(gamepad, Integer.toString(gamepadId));
                    gamepadStates.get(gamepadId).right = false;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                key = Integer.toString(gamepadId);
                gamepad = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                key = Integer.toString(gamepadId);
                gamepad = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                key = Integer.toString(gamepadId);
                gamepad = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                key = Integer.toString(gamepadId);
                gamepad = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                key = Integer.toString(gamepadId);
                gamepad = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                key = Integer.toString(gamepadId);
                gamepad = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                key = Integer.toString(gamepadId);
                gamepad = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                key = Integer.toString(gamepadId);
                gamepad = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                key = Integer.toString(gamepadId);
                gamepad = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                key = Integer.toString(gamepadId);
                gamepad = "rs";
                break;
            default:
                return false;
        }

        sendGamepadUp(gamepad, key);

        return true;
    }

    /**
     * Sends a press to the page as a "javascript:" URL with both arguments in single quotes. For
     * example, gamepadDown('lb','7'). The load is posted to the UI thread, where WebView calls
     * must run.
     */
    private void sendGamepadDown(String gamepadButton, String gamepadId)
    {
        Log.d("Web App Core", "GAMEPAD DOWN: " + gamepadButton);
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                loadUrl("javascript:gamepadDown('" + gamepadButton + "','" + gamepadId + "')");

            }
        });
    }

    /**
     * Maps remote and keyboard keys onto gamepad names: play/pause to start, centre to a, rewind
     * to lb, fast-forward to rb, and the D-pad to directions. Unlike gamepads, remotes keep no
     * state, so auto-repeat sends repeated gamepadDown calls for a held key.
     */
    private boolean onControllerButtonDown(int keyCode, int deviceId)
    {
        String key = null;
        String gamepad = null; // start//lb//rb
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                key = Integer.toString(deviceId);
                gamepad = "start";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                key = Integer.toString(deviceId);
                gamepad = "a";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                key = Integer.toString(deviceId);
                gamepad = "lb";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                key = Integer.toString(deviceId);
                gamepad = "rb";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                key = Integer.toString(deviceId);
                gamepad = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = Integer.toString(deviceId);
                gamepad = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = Integer.toString(deviceId);
                gamepad = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = Integer.toString(deviceId);
                gamepad = "right";
                break;
            default:
                return false;
        }

        sendGamepadDown(gamepad, key);

        return true;
    }

    /**
     * Same form as sendGamepadDown, for example gamepadUp('a','7'), but without the log line.
     */
    private void sendGamepadUp(String gamepadButton, String gamepadId)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                loadUrl("javascript:gamepadUp('" + gamepadButton + "','" + gamepadId + "')");

            }
        });
    }

    /**
     * Release half of onControllerButtonDown, with the same key table and no state check. Each
     * ACTION_UP sends one gamepadUp.
     */
    private boolean onControllerButtonUp(int keyCode, int deviceId)
    {
        String key = null;
        String gamepad = null; // start//lb//rb
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                key = Integer.toString(deviceId);
                gamepad = "start";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                key = Integer.toString(deviceId);
                gamepad = "a";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                key = Integer.toString(deviceId);
                gamepad = "lb";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                key = Integer.toString(deviceId);
                gamepad = "rb";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                key = Integer.toString(deviceId);
                gamepad = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = Integer.toString(deviceId);
                gamepad = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = Integer.toString(deviceId);
                gamepad = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = Integer.toString(deviceId);
                gamepad = "right";
                break;
            default:
                return false;
        }

        sendGamepadUp(gamepad, key);

        return true;
    }

    /**
     * Runs from the billing purchase listener with the purchase data as source. It thanks the
     * user, removes banners, and reports the price from premium_price to the market client and to
     * analytics. parseDouble needs that resource to be a plain number, or it throws
     * NumberFormatException.
     */
    private void onPremiumPurchased(String source)
    {
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        removeBannerAds();
        marketClient.reportPurchase(this.getString(R.string.premium_price));
        analytics.trackPurchase(getString(R.string.app_name) + " Premium Upgrade", source, Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * Clears and hides the native banner container, then tells the page to finish its own premium
     * changes.
     */
    public void removeBannerAds()
    {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        this.loadUrl("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    /**
     * Asks for lasting music-stream focus. The flag is set only when the request is granted at
     * once. Any later change in focus arrives through audioFocusListener.
     */
    public void requestAudioFocus()
    {
        if (audioManager == null)
        {
            return;
        }
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            audioFocused = true;
        }
    }

    /**
     * The flag is cleared only when the abandon call returns REQUEST_GRANTED. onPause calls this
     * on every pause.
     */
    public void abandonAudioFocus()
    {
        if (audioManager == null)
        {
            return;
        }
        int result = audioManager.abandonAudioFocus(audioFocusListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            audioFocused = false;
        }
    }

    public boolean isAudioFocused()
    {
        return audioFocused;
    }

    public boolean isTvMode()
    {
        return tvMode;
    }

    /**
     * Only records a checkout event in analytics, with a payment label chosen by store type. The
     * label defaults to the first literal and is replaced for store types "2" and "3". It does not
     * start a purchase itself.
     */
    public void showPremiumUpgrade()
    {
        String adapter = "PayPal";
        if (config.getStoreType().contentEquals("2"))
        {
            adapter = "Google Play";
        }
        if (config.getStoreType().contentEquals("3"))
        {
            adapter = "Amazon Appstore";
        }

        // report upgrade
        analytics.trackCheckout(getString(R.string.app_name) + " Premium Upgrade", adapter);
    }

    public String getAppKey()
    {
        return config.getAppKey();
    }

    public String getAppSecret()
    {
        return config.getAppSecret();
    }

    /**
     * Clears only this activity's copies. The existing JsBridge keeps the uri it got when it was
     * built.
     */
    public void clearPendingFile()
    {
        pendingFile = null;
        pendingUri = null;
    }

    /**
     * Hides the splash view and, on the first call only, runs the launch tasks in order: onLaunch
     * and the launch popup off TV, the premium prompt for non-premium users, and the first banner
     * refresh. Banners therefore first appear when the page hides the splash.
     */
    public void hideSplashScreen()
    {
        Log.d("WAC", "CLEAR SPLASH ACTIVITY");
        final View splashView = findViewById(R.id.rlSplashScreen);
        splashView.setVisibility(View.GONE);

        if (firstCreate)
        {
            if (!tvMode)
            {
                config.onLaunch(this);
            }
            if (!tvMode && config.isLaunchPopupEnabled())
            {
                config.showLaunchPopup(this);
            }
            if (!isPremium())
            {
                config.showPremiumPrompt(this);
            }

            refreshBannerAds();
        }
        firstCreate = false;
    }

    public boolean isNoAdsPeriod()
    {
        return noAdsPeriod;
    }

    /*
    OVERLAY
     */

    public void toggleOverlay()
    {
        // Only acts when overlayEnabled is true. Hiding the overlay also refocuses the page's
        // appFrame so key input reaches the page again.
        if (overlayEnabled)
        {
            if (overlayLayout.getVisibility() == View.VISIBLE)
            {
                overlayLayout.setVisibility(View.GONE);

                this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        loadUrl("javascript:appFrame.contentWindow.focus()");
                    }
                });

            }
            else
            {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /*Premium*/
    public PremiumChecker getPremiumChecker()
    {
        return premiumChecker;
    }

    /**
     * Returns false when the user is already premium or when the current store has no product
     * configured ("0"). The last check applies to every store. For example, store "2" with a real
     * premium SKU still returns false if paypal_id is "0".
     */
    public boolean canShowPremiumUpgrade()
    {
        if (isPremium())
        {
            return false;
        }
        else if (config.getStoreType().contentEquals("2") && getString(R.string.gplay_sub_id).contentEquals("0") && getString(R.string.gplay_premium_sku).contentEquals("0"))
        {
            return false;
        }
        else if (config.getStoreType().contentEquals("3") && getString(R.string.amazon_premium_sku).contentEquals("0"))
        {
            return false;
        }
        else if (getString(R.string.paypal_id).contentEquals("0"))
        {
            return false;
        }

        return true;
    }

    public void onInterstitialClosed()
    {

    }

    public void onInterstitialShown()
    {

    }

    public String getCustomUrl()
    {
        return null;
    }

    public String getSubtitleOverride()
    {
        return null;
    }

    public String getTitleOverride()
    {
        return null;
    }

    public void onPauseHook()
    {

    }

    public boolean hasPendingPurchase()
    {
        return false;
    }

    /**
     * Does nothing when no scores id was configured.
     */
    public void disconnectScores()
    {
        if (scoresClient != null)
        {
            scoresClient.disconnect();

        }
    }

    public String getLaunchExtra()
    {
        return launchExtra;
    }

    /**
     * Acts on splashLayout, a different view from the rlSplashScreen view used by showSplash and
     * hideSplashScreen. It does nothing while splashLayout is null.
     */
    public void hideStatusOverlay()
    {
        if (splashLayout != null)
        {
            splashLayout.setVisibility(View.GONE);
        }
    }

    public boolean hasNetworkAds()
    {
        return false;
    }

    /**
     * The button shows only off TV, on store type "2", with a game id configured, a scores client
     * present and the user not signed in. This invites sign-in and hides the button after it. The
     * value is sent only when the page has enabled the button, and the work is posted to the UI
     * thread so any thread may call this.
     */
    public void updatePlayGamesButton()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                String playGamesEnabled = "false";
                if (!tvMode && config != null && config.getStoreType().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0") && scoresClient != null && !scoresClient.isSignedIn())
                {
                    playGamesEnabled = "true";
                }
                if (playGamesVisible)
                {
                    loadUrl("javascript:setPlayGamesButtonVisible(" + playGamesEnabled + ")");
                }

            }
        });
    }

    public void showSplash(String title)
    {
        String message = title;
        // A null title falls back to "Loading...". onRenderProcessGone passes "Reloading..."
        // instead.
        if (message == null)
        {
            message = "Loading...";
        }
        View splashView = findViewById(R.id.rlSplashScreen);
        splashView.setVisibility(View.VISIBLE);
        TextView splashTv = findViewById(R.id.tvSplashLoading);
        splashTv.setText(message);
    }

    /**
     * Score submission does nothing when no scores client exists.
     */
    public void submitScore(String board, int score)
    {
        if (scoresClient != null)
        {
            scoresClient.submitScore(board, score);
        }
    }

    public void submitScoreWithTag(String board, int score, String tag)
    {
        if (scoresClient != null)
        {
            scoresClient.submitScoreWithTag(board, score, tag);
        }
    }

    public void onAdEvent(String status, String message)
    {

    }

    public void reportEvent(String item, String action, String label)
    {
        if (scoresClient != null)
        {
            scoresClient.reportEvent(item, action, label);
        }
    }

    public void onBannerEvent(String networkId, String status, String message, String tag, boolean sticky)
    {

    }

    /**
     * Only logs in local mode, where run_from_server is "0", the same mode in which onCreate set
     * the tracking id. The boolean parameter hides the field, hence this.analytics.
     */
    public void logAnalyticsEvent(String category, String title, String info, boolean analytics)
    {

        if (getString(R.string.run_from_server).contentEquals("0"))
        {
            if (this.analytics != null)
            {
                this.analytics.trackEvent(category, title, info, analytics);
            }
        }
    }

    public void onEventNoop(String category, String title, boolean now)
    {

    }

    public void setPlayGamesEnabled(boolean enable)
    {
        playGamesVisible = enable;
    }

    /**
     * Starts a sign-in under the same conditions as the button, except that it does not check
     * whether the user is already signed in.
     */
    public void refreshScores()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {

                if (config != null && config.getStoreType().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0") && scoresClient != null)
                {
                    scoresClient.signIn();
                }
            }
        });
    }

    /**
     * TV is always dark. Otherwise the dark_theme resource decides, unless sys_def_theme is set
     * and the device runs API 29 or later, where the system night mode wins. For example,
     * dark_theme true with sys_def_theme true on API 30 in day mode returns false. Below API 29
     * the resource value stands.
     */
    public boolean isDarkTheme()
    {
        if (tvMode)
        {
            return true;
        }

        boolean darkTheme = getResources().getBoolean(R.bool.dark_theme);

        if (getResources().getBoolean(R.bool.sys_def_theme))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                int nightModeFlags =
                        getResources().getConfiguration().uiMode &
                                Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                {
                    darkTheme = true;
                }
                else
                {
                    darkTheme = false;
                }
            }
        }
        return darkTheme;
    }

    public boolean allowsTransparency()
    {
        // Read from resources on every call. The WebView setup, the page-finished handler and
        // onCreate all check it.
        return getResources().getBoolean(R.bool.allow_transparency);
    }

    public void onPageStatus(String status)
    {

    }

    public void sendScoreEvent(String item, String action, String label)
    {
        if (scoresClient != null)
        {
            scoresClient.sendEvent(item, action, label);
        }
    }

    public void onAnalyticsEvent(String category, String title, String info, boolean analytics)
    {

    }

    /**
     * Converts dp to pixels with the density read in onCreate. For example, 24 dp at 480 dpi gives
     * round(24 × 3) = 72. Before onCreate the default 240 dpi gives 36.
     */
    public int dpToPx(int dp)
    {
        return Math.round(dp * (densityDpi / 160f));
    }

    public void onStatusEvent(String status)
    {

    }

    /**
     * Failures from the market client are printed and not passed on, so the page's event call
     * never throws.
     */
    public void trackEvent(String category, String action, String title)
    {
        if (marketClient != null)
        {
            try
            {
                marketClient.trackEvent(config.getAppKey(), category, action, title);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every "javascript:" call from this class goes through here. Null or empty URLs are ignored,
     * and calls are dropped silently while no WebView exists: before setup, during the swap after
     * a crash, and after teardown.
     */
    public void loadUrl(String url)
    {
        if (url == null || url.contentEquals(""))
        {
            return;
        }
        if (webView != null)
        {
            webView.loadUrl(url);
        }
    }

    /**
     * Routes keys in a fixed order: an open overlay, then Back, then gamepad and remote presses
     * with a device rescan and Menu, then releases, and finally a page refocus plus default
     * handling. Anything consumed earlier never reaches the WebView's own key handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE)
        {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B))
            {
                overlayLayout.setVisibility(View.GONE);
                return true;
            }
            else
            {
                return super.dispatchKeyEvent(event);
            }
        }

        // Back is always consumed, so the activity never finishes through Back here, and the page
        // decides what to do. Only the non-release event calls interfaceBackPress, so one press
        // makes one call.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() != KeyEvent.ACTION_UP)
            {
                Log.d("Web App Core", "BACK PRESS");
                loadUrl("javascript:interfaceBackPress()");
                Log.d("Web App Core", "BACK PRESS RETURN TRUE");
                return true;
            }
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {

            // check for gamepads first
            for (int gId : gamepadDeviceIds)
            {
                if (gId == event.getDeviceId())
                {
                    if (onGamepadButtonDown(event.getKeyCode(), gId))
                    {
                        return true;
                    }
                }
            }

            // check for remote / keyboard buttons
            boolean bFoundKeyboardKey = false;
            for (int kId : keyboardDeviceIds)
            {
                if (kId == event.getDeviceId())
                {
                    if (onControllerButtonDown(event.getKeyCode(), kId))
                    {
                        return true;
                    }
                    // Marks that the device is a known remote even though this key was not mapped,
                    // so no rescan is needed.
                    bFoundKeyboardKey = true;
                }
            }

            // A key whose source is exactly KEYBOARD|DPAD, from a device not in the remote list,
            // triggers a rescan, for example a remote connected after the last resume. The current
            // event is not replayed and goes on to the checks below.
            if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !bFoundKeyboardKey)
            {
                refreshInputDevices();
            }


            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            {
                String fn;
                // With use_toolbar set to "1", Menu only toggles the page toolbar. Otherwise it
                // also toggles the native overlay before telling the page.
                if (getString(R.string.use_toolbar).contentEquals("1"))
                {
                    fn = "javascript:toggleToolbar()";
                }
                else
                {
                    toggleOverlay();
                    fn = "javascript:onMenuPress()";
                }
                loadUrl(fn);
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            // check for gamepads first
            for (int gId : gamepadDeviceIds)
            {
                if (gId == event.getDeviceId())
                {
                    if (onGamepadButtonUp(event.getKeyCode(), gId))
                    {
                        return true;
                    }
                }
            }
            // check for remote / keyboard buttons
            for (int kId : keyboardDeviceIds)
            {
                if (kId == event.getDeviceId())
                {
                    if (onControllerButtonUp(event.getKeyCode(), kId))
                    {
                        return true;
                    }
                }
            }
        }

        // dispatchKeyEvent runs on the UI thread, so runOnUiThread runs this refocus at once,
        // before the default dispatch below.
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                loadUrl("javascript:appFrame.contentWindow.focus()");
            }
        });

        return super.dispatchKeyEvent(event);
    }

    /**
     * Store type "3" runs the script as a "javascript:" URL through loadUrl. Other stores use
     * evaluateJavascript with no result callback. config must be set, and nothing runs while the
     * WebView is null.
     */
    public void evaluateScript(String script)
    {
        if (config.getStoreType().contentEquals("3"))
        {
            loadUrl("javascript:" + script);
        }
        else
        {
            if (webView != null)
            {
                webView.evaluateJavascript(script, null);
            }
        }
    }

    public void unlockAchievementByName(String achievement)
    {
        if (scoresClient != null)
        {
            scoresClient.unlockAchievement(achievement);
        }
    }

    public void onEventStub(String detail)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The bridge sees every result first. The scores client gets only its own request code,
        // and billing always gets the result, so premiumBilling must exist, as it does from
        // onCreate on.
        if (jsBridge != null)
        {
            jsBridge.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 114 && scoresClient != null)
        {
            scoresClient.onActivityResult(requestCode, resultCode, data);
        }
        premiumBilling.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Startup: picks TV mode and the window theme before super.onCreate, reads the launch intent,
     * gets the shared core objects, works out the device type, registers with the market and
     * analytics in local mode, sets the layout, starts billing, moves saved data if needed, and
     * then calls finishInit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("WebAppCore", "Creating Activity");
        resumed = true;

        // check if tv on create
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV mode is decided here, before the theme is chosen, because isDarkTheme and the theme
        // branches below read it.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            tvMode = true;
        }

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        String status_color = prefs.getString("app_theme", "#000000");
        appTheme = status_color;


        // Transparency wins over TV. TV always gets the fullscreen dark theme. Phones and tablets
        // pick fullscreen or normal, light or dark, from hide_statusbar and isDarkTheme.
        if(allowsTransparency())
        {
            ThemeHelper.applyTransparentTheme(this, status_color);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else if (isTvMode()) {
            ThemeHelper.applyFullscreenDarkTheme(this, status_color);
        } else {
            if (getString(R.string.hide_statusbar).contentEquals("1")) {
                if (isDarkTheme()) {
                    ThemeHelper.applyFullscreenDarkTheme(this, status_color);

                } else {
                    ThemeHelper.applyFullscreenLightTheme(this, status_color);

                }

            }
            else
            {
                if (isDarkTheme())
                {
                    ThemeHelper.applyDarkTheme(this, status_color);
                }
                else
                {
                    ThemeHelper.applyLightTheme(this, status_color);
                }

            }

            // soft keys
            if (getString(R.string.hide_softkeys).contentEquals("1")) {
                final View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            }
        }

        // The theme must be applied before super.onCreate builds the window decor, which is why
        // the theme code above comes first.
        super.onCreate(savedInstanceState);

        // check intent for pending
        IntentParser.Result intentData = IntentParser.parse(this, getIntent());
        if (intentData.hasData)
        {
            // A source of "amk" means a license redemption handled below through intentData.file.
            // Any other data becomes the pending file and uri for the page.
            if (intentData.source.contentEquals("amk"))
            {
                amkPending = true;
            }
            else
            {
                pendingFile = intentData.file;
                pendingUri = intentData.uri;

            }
        }
        // shortcut extra
        if (intentData.hasShortcut)
        {
            // use the longer of title and subtitle
            launchExtra = intentData.title;
            // The longer of the two wins after trimming. For example, title "Chess" with subtitle
            // " Daily puzzle " gives "Daily puzzle". A winning title is kept untrimmed.
            if (intentData.subtitle.trim().length() > launchExtra.trim().length())
            {
                launchExtra = intentData.subtitle.trim();
            }
        }
        // new extra for extras entry
        if (getIntent().getExtras() != null)
        {
            // An explicit wac_shortcut_intent extra replaces any value taken from the shortcut
            // title or subtitle.
            if (getIntent().getExtras().containsKey("wac_shortcut_intent"))
            {
                launchExtra = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }

        /*
        CORE LIB
         */
        app = (WebAppApplication) getApplication();
        config = app.getAppCore();
        analytics = app.getAnalytics();


        // isDarkTheme already depends on tvMode here, which was set at the start of onCreate.
        premiumChecker = new PremiumChecker(this, config.getDeveloperId(), config.getAppId(), config.getPackageId(), isTvMode(), isDarkTheme());
        deviceType = "phone";
        displayMetrics = this.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        if (tvMode)
        {
            deviceType = "tv";
            if (config.getStoreType().contentEquals("3"))
            {
                deviceType = "firetv";
            }
        }
        else
        {
            // check screen size
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            // Width in dp is pixels divided by the density scale. For example, 1200 px at density
            // 2.0 gives 600 dp, which counts as a tablet. Phones under 600 dp keep "phone".
            if (dpWidth >= 600)
            {
                deviceType = "tablet";
            }
        }

        marketClient = new MarketClient(this, getString(R.string.ape_market_id), config.getStoreType(), tvMode, deviceType);
        // Market registration and analytics tracking only happen in local mode. Server-mode builds
        // skip both, and logAnalyticsEvent stays silent to match.
        if (getString(R.string.run_from_server).contentEquals("0"))
        {
            this.analytics.setTrackingId(config.getAnalyticsId());
            marketClient.register(config.getAppKey());

            if (tvMode)
            {
                this.analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                if (config.getStoreType().contentEquals("3"))
                {
                    this.analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
                }
                else
                {
                    this.analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
                }
            }
            else
            {
                this.analytics.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);
            }
            // supplemental analytics id
            if (!getString(R.string.supplemental_analytics_id).contentEquals("0"))
            {
                this.analytics.addSupplementalTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
            }
        }

        // The layout must be set before finishInit, whose findViewById calls depend on it.
        setContentView(R.layout.new_layout);

        // Keep Screen On
        if (getResources().getBoolean(R.bool.keep_screen_on))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Read before billing starts, and checked first by isPremium.
        forcePremium = this.getResources().getBoolean(R.bool.i_fgm);

        // market info
        storeType = config.getStoreType();
        apeMarketId = getString(R.string.ape_market_id);
        // billing ids
        String paypalId = getString(R.string.paypal_id);
        String gplaySub = getString(R.string.gplay_sub_id);
        String gplayPremium = getString(R.string.gplay_premium_sku);
        String amazonPremium = getString(R.string.amazon_premium_sku);

        menuItems = new ArrayList<MenuEntry>();

        // Billing gets the store type and every product id. A "0" id means that product is not
        // configured, as canShowPremiumUpgrade assumes.
        premiumBilling = new PremiumBilling(this, storeType, paypalId, gplaySub, gplayPremium, amazonPremium);
        premiumBilling.setPurchaseListener(new PremiumBilling.PurchaseListener()
        {
            @Override
            public void onPurchaseComplete(String purchaseData)
            {
                onPremiumPurchased(purchaseData);
            }
        });
        premiumBilling.start();

        toolbar = null;


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (amkPending)
        {
            amkPending = false;
            // Redemption uses the file from the same intent and runs once, because the flag is
            // cleared first.
            premiumBilling.redeemMarketLicense(intentData.file, apeMarketId, getString(R.string.app_name));
        }

        SharedPreferences.Editor editor = prefs.edit();
        String extPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);

        // new files path
        filesPath = getFilesDir().getAbsolutePath();

        boolean haveInitFolder = prefs.getBoolean("has_init_folder", false);
        String initFolderPath = prefs.getString("init_folder_path", "0");

        // if we have a pending init of data
        if (haveInitFolder)
        {
            boolean allCopied = true;
            if (!initFolderPath.contentEquals(filesPath))
            {
                File folder = new File(initFolderPath);
                File[] listOfFiles = folder.listFiles();
                if (listOfFiles != null)
                {
                    for (int i = 0; i < listOfFiles.length; i++)
                    {
                        File sourceFile = listOfFiles[i];
                        String fileName = sourceFile.getName();
                        if (fileName.contentEquals("cache") || fileName.contentEquals("audio"))
                        {
                            continue;
                        }
                        File fileDest = new File(filesPath + "/" + sourceFile.getName());


                        Log.d("MIGRATE FILE", "Source: " + sourceFile.getAbsolutePath());
                        Log.d("MIGRATE FILE", "Dest: " + fileDest.getAbsolutePath());
                        try
                        {
                            copyFile(sourceFile, fileDest);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            allCopied = false;
                        }

                    }
                }
            }
            // keep the flag after a failed copy, so that the next launch copies again
            if (allCopied)
            {
                editor.putBoolean("has_init_folder", false);
                editor.apply();
            }
        }

        // The app data directory becomes the content folder. The apptheme argument carries the
        // theme colour read earlier.
        finishInit(filesPath, status_color);
    }


    /**
     * Copies a file or a whole tree. Folders are created with mkdirs and their children copied one
     * by one, while files are streamed in 1 KB blocks and an existing target is overwritten. Any
     * IOException is passed on, which the migration loop counts as a failed copy.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        if (src.isDirectory())
        {
            dst.mkdirs();
            for (File child : src.listFiles())
            {
                copyFile(child, new File(dst, child.getName()));
            }
            return;
        }
        try (InputStream in = new FileInputStream(src))
        {
            try (OutputStream out = new FileOutputStream(dst))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop stops there. An empty source
                // produces an empty target file.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Scales an icon to a square of 24 dp in pixels, for example 72 px at 480 dpi. The 24 dp
     * default stays in use if the conversion gives 0 or less. The drawable must be a
     * BitmapDrawable, or the cast fails.
     */
    private Drawable scaleIcon(Drawable drawable)
    {
        int size;
        int width = 24;
        int height = 24;

        int toSet = dpToPx(width);
        if (toSet > 0)
        {
            width = toSet;
        }
        toSet = dpToPx(height);
        if (toSet > 0)
        {
            height = toSet;
        }
        size = width;

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, size, size, false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (menuItems == null)
        {
            return false;
        }
        for (MenuEntry entry : menuItems)
        {
            MenuItem item = menu.add(entry.title);
            if (!entry.textOnly)
            {

                Drawable icon = ContextCompat.getDrawable(this, entry.iconResId);
                icon = scaleIcon(icon);
                // Light theme colours get translucent black icons, and dark ones get white icons,
                // so icons stay visible on the toolbar.
                icon.setTint(Color.parseColor(ThemeHelper.isLightColor(themeColor) ? "#99000000" : "#ffffff"));
                item.setIcon(icon);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return true;
    }

    /**
     * Releases the bridge, banners and billing at once. The WebView teardown is posted 400 ms
     * later, so it runs after super.onDestroy has returned.
     */
    @Override
    public void onDestroy()
    {
        if (jsBridge != null)
        {
            jsBridge.onDestroy();
        }
        if (bannerAds != null)
        {
            bannerAds.destroy();
        }
        if (premiumBilling != null)
        {
            premiumBilling.destroy();
        }

        // destroy the webview after a short delay
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                destroyWebView();
            }
        }, 400);

        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // While the overlay shows, stick movement goes to default handling instead of the page.
        if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE)
        {
            return super.onGenericMotionEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // check for gamepads first
            for (int gId : gamepadDeviceIds)
            {
                if (gId == event.getDeviceId())
                {
                    // The result of onGamepadAxis is returned directly. A move from a known
                    // gamepad that changes no state is not passed to the default handling.
                    return onGamepadAxis(event, gId);
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Pauses ads, tells the page onPause() while its timers still run, releases audio focus and
     * pauses the bridge. After super.onPause, it pauses the WebView's JavaScript timers when the
     * resource asks for it, except on store type "3".
     */
    @Override
    public void onPause()
    {
        resumed = false;

        if (bannerAds != null)
        {
            bannerAds.pause();
        }
        if (interstitialAds != null)
        {
            interstitialAds.pause();
        }

        // Any queued message is dropped on every pause.
        pendingMessage = null;
        this.loadUrl("javascript:onPause()");

        abandonAudioFocus();

        if (jsBridge != null)
        {
            jsBridge.onPause();
        }

        super.onPause();


        // Pause the WebView
        if (config != null && !config.getStoreType().contentEquals("3") && webView != null)
        {
            Log.d("WebAppCore", "pause webview");

            if (getResources().getBoolean(R.bool.pause_timers_on_pause))
            {
                webView.pauseTimers();
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Handles camera (142) and microphone (143) results for page permission requests, and forwards
     * any other code to the bridge and the core library.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 142:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // When the camera request also wants the microphone, the same request moves to
                    // the audio slot and the microphone permissions are asked next. The page is
                    // granted both resources only after that result.
                    if (mPendingCameraRequest != null && Arrays.asList(mPendingCameraRequest.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    {
                        // the page also wants the microphone: ask for it before granting
                        mPendingAudioRequest = mPendingCameraRequest;
                        requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                                143);
                    }
                    else if (mPendingCameraRequest != null)
                    {
                        // Grants every resource the page asked for in this request.
                        mPendingCameraRequest.grant(mPendingCameraRequest.getResources());
                    }
                    else
                    {
                        // With no page request waiting, the camera grant came from the bridge's
                        // own request, so the bridge is told.
                        if (jsBridge != null)
                        {
                            jsBridge.onCameraPermissionGranted();
                        }

                    }
                }
                else if (mPendingCameraRequest != null)
                {
                    mPendingCameraRequest.deny();
                }
                break;
            }
            case 143:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Grants the waiting request in full. If the user denies, the whole request is
                    // refused, including any camera part.
                    if (mPendingAudioRequest != null)
                    {
                        mPendingAudioRequest.grant(mPendingAudioRequest.getResources());
                    }
                }
                else if (mPendingAudioRequest != null)
                {
                    mPendingAudioRequest.deny();
                }
                break;
            }

            default:
                if (jsBridge != null)
                {
                    jsBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                if (config != null)
                {
                    config.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }
    }


    /**
     * Rescans input devices on every resume, so controllers connected while paused are known. It
     * then resumes the ads, billing, bridge and WebView. The page gets onResume() only once it has
     * reported ready.
     */
    @Override
    public void onResume()
    {
        Log.d("WAC", "ON RESUME");
        resumed = true;

        super.onResume();

        refreshInputDevices();

        if (bannerAds != null)
        {
            bannerAds.resume();
        }
        if (interstitialAds != null)
        {
            interstitialAds.resume();
        }
        if (premiumBilling != null)
        {
            premiumBilling.resume();
        }
        if (jsBridge != null)
        {
            jsBridge.onResume();
        }

        // Resume the WebView.
        if (config != null && !config.getStoreType().contentEquals("3") && webView != null)
        {
            Log.d("WebAppCore", "resume webview");
            webView.onResume();

            // Timers are resumed under the same resource flag that paused them in onPause.
            if (getResources().getBoolean(R.bool.pause_timers_on_pause))
            {
                webView.resumeTimers();
            }

        }
        if (pageReady)
        {
            this.loadUrl("javascript:onResume()");
        }
    }

    @Override
    public void onStart()
    {

        // The start and stop calls are passed on to the bridge and the scores client, when they
        // exist.
        super.onStart();
        if (jsBridge != null)
        {
            jsBridge.onStart();
        }
        if (scoresClient != null)
        {
            scoresClient.onStart();
        }
    }

    @Override
    public void onStop()
    {
        if (jsBridge != null)
        {
            jsBridge.onStop();
        }
        if (scoresClient != null)
        {
            scoresClient.onStop();
        }
        super.onStop();
    }

    /*
    INTERNALS
     */

    public ScoresClient getScoresClient()
    {
        return scoresClient;
    }

    public void markPageReady()
    {
        pageReady = true;
    }

    public AnalyticsTracker getAnalytics()
    {
        return analytics;
    }

    public boolean isAdsBlocked()
    {
        return adsBlocked;
    }

    /**
     * Banners show only for non-premium users when disable_banners is "N" and no ads period is
     * active. Otherwise the container is emptied and hidden. On TV the show branch does nothing
     * and the container stays as it is. bannerAds must exist when banners show, which setUpAds
     * ensures for non-premium users.
     */
    public void refreshBannerAds()
    {
        if (!isPremium() && getString(R.string.disable_banners).contentEquals("N") && !noAdsPeriod)
        {
            if (!tvMode) // do not load on tv
            {
                bannerAds.show(adContainer, ThemeHelper.getBannerTheme(appTheme));
            }
        }
        else
        {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in order: the developer flag, demo_mode set to "Y", the billing library, then the
     * premium checker. The first one that is true wins, and billing or checker objects that are
     * still null count as not premium.
     */
    public boolean isPremium()
    {
        // developer force override
        if (forcePremium)
        {
            return true;
        }

        if (getString(R.string.demo_mode).contentEquals("Y"))
        {
            return true;
        }

        if (premiumBilling != null && premiumBilling.isPremium())
        {
            if (premiumBilling == null)
            {
                Log.d("getIsPremium", "YEAH ITS NULL");
            }
            return true;
        }

        if (premiumChecker != null && premiumChecker.isPremium())
        {
            return true;
        }

        return false;
    }

    public JsBridge getJsBridge()
    {
        return jsBridge;
    }

    public boolean isActivityResumed()
    {
        return resumed;
    }

    /**
     * Returns the flag that onRenderProcessGone sets.
     */
    public boolean isTransparent() { return transparentMode;}

    /*
    NESTED CLASSES
     */
    public class WebAppWebView extends WebView
    {

        public WebAppWebView(Context context)
        {
            super(context);
        }

        /**
         * Always reports itself as a text editor to the input method framework, so a soft keyboard
         * can connect to the WebView.
         */
        @Override
        public boolean onCheckIsTextEditor()
        {
            Log.d("Web App Core", "TEXT EDITOR CHECK");
            return true;
        }

        /**
         * Returning false for joystick moves leaves them unconsumed, so they fall through to the
         * activity's onGenericMotionEvent.
         */
        @Override
        public boolean onGenericMotionEvent(MotionEvent event)
        {
            // joystick movement is handled by the activity
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) &&
                    event.getAction() == MotionEvent.ACTION_MOVE)
            {
                return false;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * One toolbar or menu entry. iconResId is only used when textOnly is false.
     */
    private class MenuEntry
    {
        public String title;
        public int iconResId;
        public boolean textOnly;
    }

    /**
     * Held-state flags for one gamepad. Each used flag is true between the gamepadDown and
     * gamepadUp sent for that direction or trigger.
     */
    private class GamepadState
    {
        public boolean up = false;
        public boolean down = false;
        public boolean left = false;
        public boolean right = false;
        public boolean rightUp = false;
        public boolean rightDown = false;
        public boolean rightLeft = false;
        public boolean rightRight = false;
        public boolean leftTrigger = false;
        public boolean rightTrigger = false;

        public boolean extraFlag1 = false;
        public boolean extraFlag2 = false;
        public boolean extraFlag3 = false;
        public boolean extraFlag4 = false;
        public boolean extraFlag5 = false;
        public boolean extraFlag6 = false;
        public boolean extraFlag7 = false;
        public boolean extraFlag8 = false;
        public boolean extraFlag9 = false;
        public boolean extraFlag10 = false;

        public GamepadState()
        {

        }
    }

      /*
    INTERNAL NESTED CLASSES
     */
    private class WebAppViewClient extends WebViewClient
    {
        /**
         * Returning false keeps the URL inside the WebView. The startUrl prefix covers the server
         * start page and the pages under it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // only the app's own pages run here, with the bridge; other sites open outside the app
            if (url.startsWith("file:///android_asset/") || url.startsWith(startUrl))
            {
                return false;
            }
            try
            {
                // Any other URL is handed to the system, and true is returned either way, so the
                // WebView never opens it itself.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch (ActivityNotFoundException e)
            {
                // swallow: no app opens this link
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The transparent background is set again after every page load while transparency is
            // on.
            super.onPageFinished(view, url);
            if(allowsTransparency()) webView.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Replaces a WebView whose render process died: shows a reloading splash, drops the bridge
         * and the dead view, logs the cause to analytics, builds a new WebView with a new bridge
         * and reloads the start page. Returning true tells the system the crash was handled, so
         * the app process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            transparentMode = true;
            Log.d("WebAppCore", "onRenderProcessGone");
            WebAppActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showSplash("Reloading...");
                }
            });
            jsBridge = null;

            if (webView != null)
            {
                Log.d("WebAppCore", "render process dead");
                FrameLayout holderView = findViewById(R.id.wvHolder);
                holderView.removeView(webView);
                webView.destroy();
                webView = null;
                if (analytics != null)
                {
                    // "Low Mem?" is the label logged when no crash detail is given or its text
                    // cannot be read.
                    String crashDetail = "Low Mem?";
                    if (detail != null)
                    {
                        try
                        {
                            crashDetail = detail.toString();
                        }
                        catch(Exception e)
                        {
                            // swallow
                        }
                    }
                    analytics.trackEvent("Android WAC Error", "WebView Crash", crashDetail, false);
                }
            }
            setUpWebView();
            loadStartUrl();
            return true;
        }
    }

    private class WebAppChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            Log.d("Web App Core", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            // Returning true marks the message as handled, after it is written to the log with its
            // line and source.
            return true;
        }

        /**
         * Before API 23 both camera and microphone are granted at once. From API 23 on, the first
         * resource listed decides which runtime permission is asked, and the request is kept until
         * onRequestPermissionsResult answers it. For example, a request listing audio then video
         * is stored as the audio request, and only microphone permission is asked. A request with
         * neither resource falls through to the grant at the end.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                for (String resource : request.getResources()) {
                    switch (resource) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            mPendingCameraRequest = request;
                            requestPermissions(
                                    new String[]{Manifest.permission.CAMERA},
                                    142);

                            return;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            mPendingAudioRequest = request;
                            requestPermissions(
                                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                                    143);
                            return;

                    }
                }
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }
        }

    }
}
