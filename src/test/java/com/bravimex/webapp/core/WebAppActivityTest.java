/*
 * Tests WebAppActivity directly under Robolectric, without going through the bridge. It covers
 * device type and theme from configuration qualifiers and UiModeManager, migration of an old
 * content folder, gamepad and remote input turned into gamepadDown and gamepadUp calls, lifecycle
 * and key events forwarded to the page, WebView permission requests mapped to Android permissions,
 * render-process crashes and link handling. Each test sets up its fakes (input devices,
 * preferences, UI mode) before launch, since the activity reads them while it is created. It then
 * checks log lines, the last javascript: URL or views.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.BridgeTest.launcher;
import static com.bravimex.webapp.core.BridgeTest.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravimex.ez.composer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest
{
    /**
     * The bundled page expected after launch and after a crash reload.
     */
    private static final String START_PAGE = "file:///android_asset/html5/index.html";

    /**
     * A new empty folder for each test, removed afterwards; it holds the old content folder that
     * the migration test copies from.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<WebAppActivity> controller;
    private WebAppActivity activity;

    /**
     * Keeps the controller so a test can later drive pause and resume.
     */
    private void launch(Intent intent)
    {
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView webView()
    {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    private String lastUrl()
    {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Must run before launch for the activity to see the device. The sources and keyboard type set
     * here decide whether its keys count as gamepad input, and the returned id is what key and
     * axes stamp on their events.
     */
    private static int addDevice(int id, int sources, int keyboardType)
    {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(id).setName("device" + id).setSources(sources).setKeyboardType(keyboardType).build());
        return id;
    }

    private void key(int action, int keyCode, int deviceId)
    {
        // Builds the event with repeat count 0, no meta state and scan code 0; only the device id
        // ties it to a device from addDevice.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0));
    }

    private void axes(int deviceId, float x, float ltrigger, float rtrigger)
    {
        // Builds a one-pointer ACTION_MOVE from a joystick source carrying only the X axis and the
        // two triggers. Every other axis reads 0, so a call with all zeros returns the stick and
        // both triggers to rest.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, ltrigger);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, rtrigger);
        long now = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    private static long count(String tag, String text)
    {
        // Exact match and a count, unlike logged, so a test can prove a line appeared only once.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(text)).count();
    }

    @Test
    public void phoneLaunchReportsDeviceScreenAndLocksOrientation()
    {
        // The default qualifiers describe a phone, which is expected to register as a phone and
        // lock portrait orientation.
        launch(launcher());
        assertFalse(activity.isDarkTheme());
        assertTrue(logged("MarketClient", "register ez-composer-key on market-ez-composer as phone"));
        assertTrue(logged("AnalyticsTracker", "analytics-ez-composer screen Web App Core v4.0 for Android"));
        assertTrue(logged("InterstitialAds", "load admob-interstitial-ez-composer"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "night")
    public void systemNightModeGivesDarkTheme()
    {
        launch(launcher());
        assertTrue(activity.isDarkTheme());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void wideScreenIsTablet()
    {
        launch(launcher());
        assertTrue(logged("MarketClient", "as tablet"));
    }

    @Test
    public void televisionIsTvWithoutBanner()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Set before launch so the activity sees a television; the test expects a dark theme, a TV
        // screen name and, once the splash is hidden, no banner.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch(launcher());
        activity.hideSplashScreen();

        assertTrue(activity.isDarkTheme());
        assertTrue(logged("MarketClient", "as tv"));
        assertTrue(logged("AnalyticsTracker", "screen Web App Core v4.0 for Android TV"));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void marketLicenceKeyIsRefused()
    {
        // Opening a file with this .amk path is expected to be refused as a market licence,
        // leaving the app not premium.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/ez.amk")));
        assertTrue(logged("PremiumBilling", "market licence /sdcard/Download/ez.amk for EZ Composer on market-ez-composer refused"));
        assertFalse(activity.isPremium());
    }

    @Test
    public void initFolderIsMigratedIntoFiles() throws Exception
    {
        // Old folder layout: two songs at the top, files named cache and audio, and a nested songs
        // folder. After launch the songs, nested one included, must sit under getFilesDir, cache
        // and audio must not be copied, and the has_init_folder flag must be false.
        File old = tmp.newFolder("old");
        Files.write(new File(old, "song1.txt").toPath(), "one".getBytes());
        Files.write(new File(old, "song2.txt").toPath(), "two".getBytes());
        Files.write(new File(old, "cache").toPath(), "c".getBytes());
        Files.write(new File(old, "audio").toPath(), "a".getBytes());
        Files.write(new File(tmp.newFolder("old", "songs"), "song3.txt").toPath(), "three".getBytes());
        // commit writes synchronously, so the preferences are in place before the activity reads
        // them at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("has_init_folder", true).putString("init_folder_path", old.getPath()).commit();
        launch(launcher());

        File files = activity.getFilesDir();
        assertEquals("one", new String(Files.readAllBytes(new File(files, "song1.txt").toPath())));
        assertEquals("two", new String(Files.readAllBytes(new File(files, "song2.txt").toPath())));
        assertEquals("three", new String(Files.readAllBytes(new File(files, "songs/song3.txt").toPath())));
        assertFalse(new File(files, "cache").exists());
        assertFalse(new File(files, "audio").exists());
        assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("has_init_folder", true));
    }

    @Test
    public void gamepadButtonsDpadSticksAndTriggers()
    {
        int id = addDevice(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
        launch(launcher());

        // Button A on device 7 becomes gamepadDown and then gamepadUp, with the key name and the
        // device id passed as strings.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, id);
        assertEquals("javascript:gamepadDown('a','7')", lastUrl());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, id);
        assertEquals("javascript:gamepadUp('a','7')", lastUrl());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, id);
        // A second down while the D-pad is still held is expected to be logged only once.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, id);
        assertEquals(1, count("Web App Core", "GAMEPAD DOWN: up"));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, id);
        assertEquals("javascript:gamepadUp('up','7')", lastUrl());

        // X at -0.8 counts as left, and returning to 0 releases left. A trigger at 1 presses lt or
        // rt; lt is released by an all-zero call before rt is pressed, so the last URL is rt's
        // down.
        axes(id, -0.8f, 0, 0);
        assertEquals("javascript:gamepadDown('left','7')", lastUrl());
        axes(id, 0, 0, 0);
        assertEquals("javascript:gamepadUp('left','7')", lastUrl());
        axes(id, 0, 1, 0);
        assertEquals("javascript:gamepadDown('lt','7')", lastUrl());
        axes(id, 0, 0, 0);
        axes(id, 0, 0, 1);
        assertEquals("javascript:gamepadDown('rt','7')", lastUrl());
    }

    @Test
    public void tvRemoteKeysActAsGamepad()
    {
        // A non-alphabetic keyboard with a D-pad source is treated like a remote: center maps to
        // 'a' and fast forward to 'rb'.
        int id = addDevice(9, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        launch(launcher());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, id);
        assertEquals("javascript:gamepadDown('a','9')", lastUrl());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, id);
        assertEquals("javascript:gamepadDown('rb','9')", lastUrl());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, id);
        assertEquals("javascript:gamepadUp('rb','9')", lastUrl());
    }

    @Test
    public void backAndMenuKeysReachThePage()
    {
        launch(launcher());
        // Back and menu presses are expected to reach the page as javascript: calls.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:interfaceBackPress()", lastUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:onMenuPress()", lastUrl());
    }

    @Test
    public void pauseAndResumeReachThePage()
    {
        launch(launcher());
        // Focus taken before the pause must be given up by the pause, which also sends onPause()
        // to the page.
        activity.requestAudioFocus();
        controller.pause();
        assertEquals("javascript:onPause()", lastUrl());
        assertFalse(activity.isAudioFocused());

        // The page is marked ready before resuming; the test then expects onResume() to reach it.
        activity.markPageReady();
        controller.resume();
        assertEquals("javascript:onResume()", lastUrl());

        activity.requestAudioFocus();
        // Calls the activity's listener directly, as the system would on a permanent loss, which
        // must clear the focus flag.
        activity.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(activity.isAudioFocused());

        // The -1 in the expected log line is Activity.RESULT_OK; request 114 is expected to reach
        // the scores client.
        activity.onActivityResult(114, Activity.RESULT_OK, null);
        assertTrue(logged("ScoresClient", "activity result 114 -1"));
    }

    /**
     * Fake WebView permission request that records what the activity grants or denies; its origin
     * is always the start page.
     */
    private static class Request extends PermissionRequest
    {
        private final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources)
        {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin()
        {
            return Uri.parse("file:///android_asset/html5/index.html");
        }

        @Override
        public String[] getResources()
        {
            return resources;
        }

        @Override
        public void grant(String[] resources)
        {
            granted = resources;
        }

        @Override
        public void deny()
        {
            denied = true;
        }
    }

    @Test
    public void pageGetsCameraAndMicrophoneOnTheUsersYes()
    {
        launch(launcher());
        ShadowActivity shadow = shadowOf(activity);
        Request camera = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(camera);
        // Camera requests use request code 142 and the CAMERA permission; the page gets the video
        // resource once the user grants it.
        assertEquals(142, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(142, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);

        Request microphone = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(microphone);
        assertEquals(143, shadow.getLastRequestedPermission().requestCode);
        // The microphone uses request code 143; a denial must deny the page's request and grant
        // nothing.
        activity.onRequestPermissionsResult(143, shadow.getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(microphone.granted);
        assertTrue(microphone.denied);

        Request both = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(both);
        // With both resources, granting the camera alone grants nothing and leads to the
        // microphone request. Only after that is granted does the page receive both resources, in
        // its own order.
        activity.onRequestPermissionsResult(142, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(both.granted);
        assertEquals(143, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(143, shadow.getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(both.getResources(), both.granted);
    }

    @Test
    public void renderCrashReloadsTheStartPageInANewWebView()
    {
        launch(launcher());
        WebView crashed = webView();
        // A null detail is passed. The crash is expected to show the splash with "Reloading...",
        // log an analytics event and replace the WebView with a new one that loads the start page
        // again.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertTrue(logged("AnalyticsTracker", "event Android WAC Error/WebView Crash/Low Mem?"));
        assertNotSame(crashed, webView());
        assertEquals(START_PAGE, lastUrl());
    }

    @Test
    public void outsideSitesOpenOutsideTheApp()
    {
        launch(launcher());
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // Returning false keeps the bundled page inside the WebView; true for an outside site
        // means the activity handled it by starting an intent that carries that URL.
        assertFalse(client.shouldOverrideUrlLoading(webView(), "file:///android_asset/html5/help.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView(), "https://www.example.com/"));
        assertEquals(Uri.parse("https://www.example.com/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void scriptsAndConsoleMessages()
    {
        launch(launcher());
        // Scripts go through evaluateJavascript, so the last loaded URL stays unchanged and the
        // evaluated script is checked instead.
        activity.evaluateScript("tempo(120)");
        assertEquals("tempo(120)", shadowOf(webView()).getLastEvaluatedJavascript());

        // The console line is expected in the log as the message followed by "-- From line", the
        // line number and the source.
        shadowOf(webView()).getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
        assertTrue(logged("Web App Core", "ready -- From line 3 of index.html"));
    }
}
