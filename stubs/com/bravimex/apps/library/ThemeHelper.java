/*
 * Small working replacement for the maker's theme helper (not available here): sets an AppCompat
 * NoActionBar theme, fullscreen flags and the status bar colour, and tells light colours from dark.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

public class ThemeHelper
{
    public static void applyDarkTheme(Activity activity, String statusColor)
    {
        apply(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar, Color.parseColor(statusColor), false);
    }

    public static void applyLightTheme(Activity activity, String statusColor)
    {
        apply(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar, Color.parseColor(statusColor), false);
    }

    public static void applyFullscreenDarkTheme(Activity activity, String statusColor)
    {
        apply(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar, Color.parseColor(statusColor), true);
    }

    public static void applyFullscreenLightTheme(Activity activity, String statusColor)
    {
        apply(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar, Color.parseColor(statusColor), true);
    }

    public static void applyTransparentTheme(Activity activity, String statusColor)
    {
        int theme = isLightColor(statusColor) ? androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar : androidx.appcompat.R.style.Theme_AppCompat_NoActionBar;
        apply(activity, theme, Color.TRANSPARENT, false);
    }

    public static boolean isLightColor(String color)
    {
        int value = Color.parseColor(color);
        double luminance = (0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value)) / 255;
        return luminance > 0.5;
    }

    public static String getBannerTheme(String color)
    {
        return isLightColor(color) ? "light" : "dark";
    }

    private static void apply(Activity activity, int theme, int statusBarColor, boolean fullscreen)
    {
        activity.setTheme(theme);
        if (fullscreen)
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        activity.getWindow().setStatusBarColor(statusBarColor);
    }
}
