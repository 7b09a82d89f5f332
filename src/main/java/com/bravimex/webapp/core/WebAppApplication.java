/*
 * Creates, once per process, the AppCore configured from string and boolean resources and the
 * AnalyticsTracker, and hands both out through getters; both are null until onCreate has run.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsTracker;
import com.bravimex.apps.library.AppCore;
import com.bravimex.ez.composer.R;

public class WebAppApplication extends Application
{
    private AppCore appCore;
    private AnalyticsTracker analytics;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Argument order follows the AppCore constructor; swapping two string resources still
        // compiles but misconfigures it.
        appCore = new AppCore(this, getString(R.string.store_type), getString(R.string.app_id), getString(R.string.app_key),
                getString(R.string.app_secret), getString(R.string.developer_id), getString(R.string.analytics_id),
                getPackageName(), getResources().getBoolean(R.bool.launch_popup_enabled));
        analytics = new AnalyticsTracker(this);
    }

    public AppCore getAppCore()
    {
        return appCore;
    }

    public AnalyticsTracker getAnalytics()
    {
        return analytics;
    }
}
