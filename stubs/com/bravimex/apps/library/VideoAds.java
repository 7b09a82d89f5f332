/*
 * Stand-in for the maker's video ad service (not available here): it shows no ads.
 */
package com.bravimex.apps.library;

import android.app.Activity;

public class VideoAds
{
    public VideoAds(Activity activity)
    {
    }
}
