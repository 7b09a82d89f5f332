/*
 * Checks a home-screen start of WebAppActivity. Once the activity is created, started and resumed,
 * the splash must be visible, and after the main looper has run for 100 ms the WebView's last
 * loaded URL must be the bundled start page.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravimex.ez.composer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherStartShowsSplashAndLoadsStartPage()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class, launcher).setup();
        WebAppActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        FrameLayout holder = activity.findViewById(R.id.wvHolder);
        WebView webView = (WebView) holder.getChildAt(0);
        // Runs the main-looper tasks due within the next 100 ms, so a load that is posted or
        // delayed has happened before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("file:///android_asset/html5/index.html", shadowOf(webView).getLastLoadedUrl());
        System.out.println("Launched: splash visible, loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
