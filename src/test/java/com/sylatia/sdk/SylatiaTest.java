/*
 * Tests the static Sylatia API against the server process. Each test resets the SDK, calls init
 * with a trial length, package ID and SDK key, and waits for pluginReady; status requests,
 * analytics events and trial state are then checked through Sylatia's getters and the server's
 * printed lines. The shared callback counts pluginReady and pluginStateChanged calls, so tests can
 * check that ready comes once and that state changes tick with time.
 */
package com.sylatia.sdk;

import static com.sylatia.sdk.SdkTestSupport.PACKAGE_ID;
import static com.sylatia.sdk.SdkTestSupport.SDK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SylatiaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of pluginReady calls; init waits until it is exactly 1.
     */
    private final AtomicInteger ready = new AtomicInteger();
    /**
     * Count of pluginStateChanged calls.
     */
    private final AtomicInteger ticks = new AtomicInteger();
    private int from;

    private final PluginCallback callback = new PluginCallback() {
        @Override
        public void pluginReady() {
            ready.incrementAndGet();
        }

        @Override
        public void pluginStateChanged() {
            ticks.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        from = SdkTestSupport.standIn().size();
        SdkTestSupport.resetSdk();
    }

    private void init(long trialMs, String packageId, String sdkKey) throws Exception {
        Sylatia.init(app, app, trialMs, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, "3.3.0", sdkKey, packageId, callback);
        // The wait needs the count to equal 1, so a second pluginReady before the check would make
        // it time out.
        SdkTestSupport.waitFor(() -> ready.get() == 1);
    }

    @Test
    public void initFetchesAndCachesReportsReadyAndTicks() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        // Exactly one status request, on the path /v1/apps/<package>/<key>/status.
        assertEquals(1, SdkTestSupport.linesSince(from, "api.multiscription.com GET /v1/apps/" + PACKAGE_ID + "/" + SDK_KEY + "/status -> 200").size());
        SDKServiceBroker broker = SDKServiceBroker.getInstance();
        SdkTestSupport.waitFor(() -> broker.getShazingInfo() != null);
        SdkTestSupport.awaitGameImages();
        // Price and image list come from the status answer; the image URLs replace the fallback
        // only after the images are fetched.
        assertEquals("€4.99", broker.getShazingInfo().getPrice());
        assertEquals("https://api.multiscription.com/images/game-3.png", broker.getGameImageList().get(2).getUrl());

        // appVisible ran on success: hiding the app reports the time used.
        broker.appInvisible();
        SdkTestSupport.awaitLine(from, "pinpoint event TIMEUSAGE TIMEUSAGE");

        int before = ticks.get();
        // Three seconds of looper time give exactly three pluginStateChanged calls, one per
        // second.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(before + 3, ticks.get());
    }

    @Test
    public void failingStatusStillReportsReadyAndUnknownEnvironmentThrows() throws Exception {
        // Unknown package and key get a 404, yet init still returns because pluginReady is called.
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "com.example.unknowngame", "no-such-key");
        assertEquals(1, SdkTestSupport.linesSince(from, "/v1/apps/com.example.unknowngame/no-such-key/status -> 404").size());
        try {
            // An environment name the SDK does not know is rejected with IllegalArgumentException.
            Sylatia.setEnvironment("STAGING");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testEnvironmentUsesTestHosts() throws Exception {
        // Set before init, so the status request already goes to the test host.
        Sylatia.setEnvironment(Sylatia.TEST);
        init(Sylatia.ONE_WEEK_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        assertEquals(1, SdkTestSupport.linesSince(from, "api.test.multiscription.com GET /v1/apps/" + PACKAGE_ID + "/" + SDK_KEY + "/status -> 200").size());
    }

    @Test
    public void subscriptionStateComesFromTheMasterApp() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        // The subscription state changes without a new init: false while no master-app provider is
        // registered, true once the provider returns a row with access 1.
        assertFalse(Sylatia.hasActiveSubscription());
        SdkTestSupport.registerPaidMasterAppUser();
        assertTrue(Sylatia.hasActiveSubscription());
    }

    @Test
    public void everyShowPurchaseDialogOverloadStartsThePurchaseActivity() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        // The four overloads take the app name as a string or a string resource, and the color as
        // an int or a ThemeColor.
        Sylatia.showPurchaseDialog(app, "Game", PACKAGE_ID, SDK_KEY, 2);
        Sylatia.showPurchaseDialog(app, R.string.act_btn, PACKAGE_ID, SDK_KEY, 3);
        Sylatia.showPurchaseDialog(app, "Game", PACKAGE_ID, SDK_KEY, Sylatia.ThemeColor.PINK);
        Sylatia.showPurchaseDialog(app, R.string.act_btn, PACKAGE_ID, SDK_KEY, Sylatia.ThemeColor.BLUE);
        ShadowLooper.idleMainLooper();
        String[] names = {"Game", "Subscribe", "Game", "Subscribe"};
        // R.string.act_btn resolves to "Subscribe"; ThemeColor.PINK arrives as 1 and BLUE as 3.
        int[] colors = {2, 3, 1, 3};
        // getNextStartedActivity returns the most recent intent first, so the loop walks the calls
        // backwards.
        for (int i = 3; i >= 0; i--) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(names[i], intent.getStringExtra("sylatia.appName"));
            assertEquals(PACKAGE_ID, intent.getStringExtra("sylatia.packageId"));
            assertEquals(SDK_KEY, intent.getStringExtra("sylatia.sdkKey"));
            assertEquals(colors[i], intent.getIntExtra("sylatia.themeColor", -1));
        }
    }

    @Test
    public void inactiveProjectShowsNoPurchaseDialog() throws Exception {
        // With the status for this package and key, showPurchaseDialog starts no activity.
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "com.example.retiredgame", "retired-sdk-key");
        Sylatia.showPurchaseDialog(app, "Game", "com.example.retiredgame", "retired-sdk-key", 0);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void activatedTrialCountsDownAndSurvivesARestart() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        assertTrue(Sylatia.inGameTrialAllowed());
        assertFalse(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrialExpired());
        assertEquals(Sylatia.ONE_WEEK_GAME_TRIAL, Sylatia.getTrialTimeLeft());
        // Before activation the full week is left, formatted in days.
        assertEquals("7 days", Sylatia.getTrialTrialLeftFormatted());

        // Passing the trial period to the broker starts the trial.
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
        assertTrue(Sylatia.isInGameTrial());
        // A running trial is formatted as hours, minutes and seconds; a week is 168 hours, so the
        // hours read 168 or 167.
        assertTrue(Sylatia.getTrialTrialLeftFormatted(), Sylatia.getTrialTrialLeftFormatted().matches("16[78]:[0-5]\\d:[0-5]\\d"));

        // Calling TrialPeriod.init again with one day keeps the running week-long trial, as after
        // a restart.
        TrialPeriod.init(Sylatia.ONE_DAY_GAME_TRIAL);
        assertTrue(Sylatia.isInGameTrial());
        assertTrue(Sylatia.getTrialTimeLeft() > Sylatia.ONE_WEEK_GAME_TRIAL - Sylatia.ONE_MINUTE_GAME_TRIAL);
    }

    @Test
    public void oneSecondTrialExpires() throws Exception {
        init(Sylatia.ONE_SECOND_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        // One second is formatted in the singular.
        assertEquals("1 second", Sylatia.getTrialTrialLeftFormatted());
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
        // Trial time passes in wall-clock time, so a real sleep is needed rather than looper time.
        Thread.sleep(1100);
        assertTrue(Sylatia.isInGameTrialExpired());
        assertFalse(Sylatia.isInGameTrial());
        // Time left stops at 0, formatted as "0 seconds".
        assertEquals(0, Sylatia.getTrialTimeLeft());
        assertEquals("0 seconds", Sylatia.getTrialTrialLeftFormatted());
    }

    @Test
    public void noTrialIsAllowedWithNoGameTrial() throws Exception {
        init(Sylatia.NO_GAME_TRIAL, PACKAGE_ID, SDK_KEY);
        // NO_GAME_TRIAL disallows the in-game trial.
        assertFalse(Sylatia.inGameTrialAllowed());
    }
}
