/*
 * Stand-in for the maker's licence server client (not available here): it always refuses.
 */
package com.bravimex.apps.library;

import android.app.Activity;

public class PremiumChecker
{
    public PremiumChecker(Activity activity, String developerId, String appId, String packageId, boolean tvMode, boolean darkTheme)
    {
    }

    public boolean isPremium()
    {
        return false;
    }
}
