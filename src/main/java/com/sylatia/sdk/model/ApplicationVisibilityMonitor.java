/*
 * Once registered as lifecycle callbacks, it reports to the SDKServiceBroker singleton only when
 * its counter moves between 0 and 1. Moving from one activity to another, where the next starts
 * before the previous stops, therefore reports nothing.
 */
package com.sylatia.sdk.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities: the app turns visible with the first and invisible after the last.
 */
public class ApplicationVisibilityMonitor implements Application.ActivityLifecycleCallbacks {
    private int startedActivities = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the first start, reading 0, calls
        // appVisible.
        if (startedActivities++ == 0) {
            SDKServiceBroker.getInstance().appVisible();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new count, so the last stop calls appInvisible.
        if (--startedActivities == 0) {
            SDKServiceBroker.getInstance().appInvisible();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
