package com.sylatia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sylatia.commonlib.Callback;
import com.sylatia.commonlib.Environment;
import com.sylatia.sdk.model.SDKServiceBroker;

public class Sylatia {

    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static PluginCallback pluginCallback = null;

    public static final long ONE_SECOND_GAME_TRIAL = 1000;
    public static final long ONE_MINUTE_GAME_TRIAL = 1000 * 60;
    public static final long ONE_HOUR_GAME_TRIAL = 1000 * 60 * 60;
    public static final long ONE_DAY_GAME_TRIAL = 1000 * 60 * 60 * 24;
    /**
     * Plain int arithmetic: 604,800,000 fits in an int, so no L suffix is needed here.
     */
    public static final long ONE_WEEK_GAME_TRIAL = 1000 * 60 * 60 * 24 * 7;
    /**
     * Sentinel for trialTimeInMs meaning no trial; it is not a duration.
     */
    public static final long NO_GAME_TRIAL = -1;

    /**
     * Same value as ONE_DAY_GAME_TRIAL, 86,400,000 ms.
     */
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY = 1000 * 60 * 60 * 24;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_3_DAYS = 1000 * 60 * 60 * 24 * 3;
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK = 1000 * 60 * 60 * 24 * 7;
    /**
     * The L suffix matters: 30 days is 2,592,000,000 ms, which overflows int and would wrap to a
     * negative value without it.
     */
    public static final long BENEFIT_NOTIFICATION_FREQUENCY_EVERY_MONTH = 1000L * 60 * 60 * 24 * 30;

    public static final String PRODUCTION = "PRODUCTION";
    public static final String TEST  = "TEST";

    /**
     * Order is significant: callers and the purchase screen identify colours by ordinal, GOLD 0 to
     * BLUE 3.
     */
    public enum ThemeColor {
        GOLD, PINK, GREEN, BLUE
    }

    /**
     * Call this to initialize the SDK. After this the game should be ready to send requests to Sylatia.
     *
     * @param applicationContext - context preferably the application context
     * @param context - the context, can be an activity
     * @param trialTimeInMs - for how long do you want the game trial to be, for not game trial set to Sylatia.NO_GAME_TRIAL
     * @param backgroundBenefitNotificationFrequency - How often would you like a user to be able to see the benefit in game in one session
     * @param gameVersionName - the version of your game as a string or the package name
     * @param sdkKey - the SDK key from the dashboard where you created the project
     * @param packageId - the package id of the game
     * @param callback - a PluginCallback whose pluginReady is called once the app status has been fetched (successfully or not);
     *                 its pluginStateChanged is called every second on the main thread.
     */
    public static void init(final Application applicationContext, final Context context, final long trialTimeInMs, final long backgroundBenefitNotificationFrequency, final String gameVersionName, final String sdkKey, final String packageId, final PluginCallback callback) {
        // Stored before anything is posted so the first tick, one second later, already sees it.
        pluginCallback = callback;
        // Broker setup and the status fetch are posted to the main thread, so init returns before
        // either has happened and may be called from any thread.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                SDKServiceBroker.getInstance().init(applicationContext, context, trialTimeInMs, backgroundBenefitNotificationFrequency, gameVersionName, sdkKey, packageId);
                SDKServiceBroker.getInstance().fetchAppStatus(new Callback<Object>() {
                    @Override
                    public void success(Object data) {
                        SDKServiceBroker.getInstance().appVisible();
                        // Only on a successful fetch is appVisible reported; the callback gets
                        // pluginReady either way.
                        callback.pluginReady();
                    }

                    @Override
                    public void failure(String error) {
                        // A failed fetch still reports ready, so the game is never left waiting;
                        // the error text is dropped.
                        callback.pluginReady();
                    }
                });
            }
        });
        // Ticking starts right away, before the posted init below has run, so pluginStateChanged
        // can fire before pluginReady. The chain of an earlier init is stopped first.
        sMainHandler.removeCallbacksAndMessages(Sylatia.class);
        makeCallbackTick();
    }

    // Notifies the plugin callback once per second, rescheduling itself each time.
    private static void makeCallbackTick() {
        sMainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // pluginCallback is read when each tick fires, not captured at init, so a later
                // init swaps the target; a null callback throws on the first tick, one second
                // after init.
                pluginCallback.pluginStateChanged();
                // Rescheduling happens after the callback returns, so a callback that throws stops
                // the ticking until the next init.
                makeCallbackTick();
            }
        }, Sylatia.class, SystemClock.uptimeMillis() + 1000);
    }

    /**
     * If you want to debug something during development, you can use this call to set the Sylatia SDK in the test environment.
     *
     * @param environment Either Sylatia.PRODUCTION or Sylatia.TEST
     */
    @SuppressWarnings("unused")
    public static void setEnvironment(String environment) {
        // Environment.valueOf throws IllegalArgumentException for any string other than an enum
        // constant name, and NullPointerException for null; pass PRODUCTION or TEST.
        SDKServiceBroker.getInstance().useEnvironment(Environment.valueOf(environment));
    }

    /**
     * If for some reason you need to call some code if there is an active purchase, call this to get the status.
     *
     * @return - true if there is an active subscription
     */
    @SuppressWarnings("unused")
    public static boolean hasActiveSubscription() {
        return SDKServiceBroker.getInstance().hasActiveSubscription();
    }

    /**
     * If for some reason you need to call some code if in or out of IGT (In game trial) call this to get the status.
     *
     * @return - true if the game is in the trial
     */
    @SuppressWarnings("unused")
    public static boolean isInGameTrial() {
        return SDKServiceBroker.getInstance().isInTrial();
    }

    /**
     * Returns if the game trial period has expired. This method could be used with Sylatia.getTrialTimeLeft(), or independently.
     *
     * @return - true if the trial period has expired, false otherwise
     */
    @SuppressWarnings("unused")
    public static boolean isInGameTrialExpired() {
        return SDKServiceBroker.getInstance().getTrialPeriod().hasExpired();
    }

    /**
     * Returns a formatted remaining game trial period left.
     *
     * @return - A string representing the remaining trial period.
     */
    @SuppressWarnings("unused")
    public static String getTrialTrialLeftFormatted() {
        return SDKServiceBroker.getInstance().getTrialLeftFormatted();
    }

    /**
     * Get the time left for the game trial in milliseconds
     *
     * @return - the time left of the trial in milliseconds
     */
    @SuppressWarnings("unused")
    public static long getTrialTimeLeft() {
        return SDKServiceBroker.getInstance().getTrialTimeLeft();
    }

    /**
     * If for some reason you need to check for IGT (In game trial) to be enabled
     *
     * @return - true if the in game trial is allowed
     */
    @SuppressWarnings("unused")
    public static boolean inGameTrialAllowed() {
        return SDKServiceBroker.getInstance().inGameTrialAllowed();
    }

    /**
     * Call this to show the purchase dialog; it is only shown if the project is active.
     *
     * @param ctx - the context, can be an activity
     * @param appName - the name of the game as a string
     * @param packageId - the package id of the game
     * @param sdkKey - the SDK key from the dashboard where you created the project
     * @param themeColor - the ordinal of one of the enums in Sylatia.ThemeColor (GOLD, PINK, GREEN, BLUE)
     */
    @SuppressWarnings("unused")
    public static void showPurchaseDialog(final Context ctx, final String appName, final String packageId, final String sdkKey, final int themeColor) {
        // The active check runs on the calling thread before posting, so the dialog is skipped if
        // the project is not yet active, for example before the app status fetch has finished.
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Started from ctx; if ctx is not an Activity, Android requires
                    // FLAG_ACTIVITY_NEW_TASK, which is not set here.
                    Intent intent = new Intent(ctx, PurchaseActivity.class);
                    intent.putExtra("sylatia.appName", appName);
                    intent.putExtra("sylatia.packageId", packageId);
                    intent.putExtra("sylatia.sdkKey", sdkKey);
                    // The raw int is passed through unchecked; the receiving activity must cope
                    // with values outside 0 to 3.
                    intent.putExtra("sylatia.themeColor", themeColor);
                    ctx.startActivity(intent);
                }
            });
        }
    }

    /**
     * Call this to show the purchase dialog; it is only shown if the project is active.
     *
     * @param ctx - the context, can be an activity
     * @param appNameId - the resource ID of the string you would like to be shown in the popup, will be localized for the current phone language
     * @param packageId - the package id of the game
     * @param sdkKey - the SDK key from the dashboard where you created the project
     * @param themeColor - the ordinal of one of the enums in Sylatia.ThemeColor (GOLD, PINK, GREEN, BLUE)
     */
    @SuppressWarnings("unused")
    public static void showPurchaseDialog(final Context ctx, final int appNameId, final String packageId, final String sdkKey, final int themeColor) {
        // The string is resolved on the calling thread against ctx, so it follows that context's
        // locale.
        showPurchaseDialog(ctx, ctx.getString(appNameId), packageId, sdkKey, themeColor);
    }

    /**
     * Call this to show the purchase dialog; it is only shown if the project is active.
     *
     * @param ctx - the context, can be an activity
     * @param appName - the name of the game as a string
     * @param packageId - the package id of the game
     * @param sdkKey - the SDK key from the dashboard where you created the project
     * @param themeColor - one of the enums in Sylatia.ThemeColor (GOLD, PINK, GREEN, BLUE)
     */
    @SuppressWarnings("unused")
    public static void showPurchaseDialog(final Context ctx, final String appName, final String packageId, final String sdkKey, final Sylatia.ThemeColor themeColor) {
        if (SDKServiceBroker.getInstance().isProjectActive()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ctx, PurchaseActivity.class);
                    intent.putExtra("sylatia.appName", appName);
                    intent.putExtra("sylatia.packageId", packageId);
                    intent.putExtra("sylatia.sdkKey", sdkKey);
                    // Sent as an ordinal so both overloads deliver the same int extra; reordering
                    // ThemeColor changes which colour every int caller gets.
                    intent.putExtra("sylatia.themeColor", themeColor.ordinal());
                    ctx.startActivity(intent);
                }
            });
        }
    }

    /**
     * Call this to show the purchase dialog; it is only shown if the project is active.
     *
     * @param ctx - the context (preferably an activity)
     * @param appNameId - the resource ID of the string you would like to be shown in the popup, will be localized for the current phone language
     * @param packageId - the package id of the game
     * @param sdkKey - the SDK key from the dashboard where you created the project
     * @param themeColor - one of the enums in Sylatia.ThemeColor (GOLD, PINK, GREEN, BLUE)
     */
    @SuppressWarnings("unused")
    public static void showPurchaseDialog(final Context ctx, final int appNameId, final String packageId, final String sdkKey, final Sylatia.ThemeColor themeColor) {
        showPurchaseDialog(ctx, ctx.getString(appNameId), packageId, sdkKey, themeColor);
    }

    /**
     * No longer has any effect.
     */
    @Deprecated
    public static void dismiss() {
    }

    @SuppressWarnings("unused")
    public static String getVersionNumber() {
        // Hard-coded; update by hand with each release.
        return "2.4.0";
    }
}
