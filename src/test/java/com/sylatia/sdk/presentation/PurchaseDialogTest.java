package com.sylatia.sdk.presentation;

import static com.sylatia.sdk.SdkTestSupport.PACKAGE_ID;
import static com.sylatia.sdk.SdkTestSupport.SDK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.commonlib.ParticleView;
import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.PurchaseActivity;
import com.sylatia.sdk.R;
import com.sylatia.sdk.SdkTestSupport;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private PurchaseActivity activity;
    private int from;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Starts the SDK with the player's language: the stand-in has a price for en, none for fr. */
    private void init(long trialMs, String language) throws Exception {
        from = SdkTestSupport.standIn().size();
        SdkTestSupport.resetSdk();
        Locale.setDefault(new Locale(language));
        AtomicBoolean ready = new AtomicBoolean();
        Sylatia.init(app, app, trialMs, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, "3.3.0", SDK_KEY, PACKAGE_ID,
                new PluginCallback() {
                    @Override
                    public void pluginReady() {
                        ready.set(true);
                    }

                    @Override
                    public void pluginStateChanged() {
                    }
                });
        SdkTestSupport.waitFor(ready::get);
        if (SdkTestSupport.awaitLine(from, "/v1/price?lang=" + language).endsWith("-> 200")) {
            SdkTestSupport.waitFor(() -> SDKServiceBroker.getInstance().getShazingInfo() != null);
        }
        SdkTestSupport.awaitGameImages();
    }

    private Dialog open(int themeColor) {
        Intent intent = new Intent(app, PurchaseActivity.class)
                .putExtra("sylatia.appName", "Hedgehogs")
                .putExtra("sylatia.packageId", PACKAGE_ID)
                .putExtra("sylatia.sdkKey", SDK_KEY)
                .putExtra("sylatia.themeColor", themeColor);
        activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The handler that pages the dialog's carousel. */
    private static Handler pager(Dialog dialog) throws Exception {
        return SdkTestSupport.getField(dialog, PurchaseDialog.class, "autoPageHandler");
    }

    private static void activateTrial() {
        SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
    }

    @Test
    public void trialOfferShowsTheCachedGameImagesAndFallsBackToGold() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "en");
        Dialog dialog = open(9);
        assertEquals("TRY 7 DAYS FOR FREE", text(dialog, R.id.act_btn));
        assertEquals("Play the full game, with all levels unlocked and no ads.", text(dialog, R.id.benefits_tv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.additional_benefits_tv).getVisibility());
        assertEquals(app.getColor(R.color.gold_primary),
                ImageViewCompat.getImageTintList(dialog.findViewById(R.id.close_btn)).getDefaultColor());

        // The first page shows the stand-in's game-1.png (a blue rectangle), not the placeholder.
        ImageView page = (ImageView) ((RecyclerView) dialog.findViewById(R.id.game_image_rc)).getChildAt(0);
        SdkTestSupport.waitFor(() -> page.getDrawable() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        int pixel = shown.getPixel(page.getWidth() / 2, page.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 48 && Color.green(pixel) < 96 && Color.blue(pixel) > 192);
    }

    @Test
    public void withoutTrialTheDialogAsksToSubscribeWithPriceIfKnown() throws Exception {
        String[] expected = {"Subscribe for €4.99 a month to unlock the full game and many more.",
                "Subscribe to unlock the full game and many more."};
        String[] languages = {"en", "fr"};
        for (int i = 0; i < 2; i++) {
            init(Sylatia.NO_GAME_TRIAL, languages[i]);
            Dialog dialog = open(0);
            assertEquals("Subscribe", text(dialog, R.id.act_btn));
            assertEquals(expected[i], text(dialog, R.id.benefits_tv));
            assertEquals(View.GONE, dialog.findViewById(R.id.additional_benefits_tv).getVisibility());
        }
    }

    @Test
    public void runningTrialShowsTheTimeLeftWithPriceIfKnown() throws Exception {
        String[] expected = {"Your trial ends in 167:59:5\\d. Subscribe for €4.99 a month to keep the full game.",
                "Your trial ends in 167:59:5\\d. Subscribe to keep the full game."};
        String[] languages = {"en", "fr"};
        for (int i = 0; i < 2; i++) {
            init(Sylatia.ONE_WEEK_GAME_TRIAL, languages[i]);
            activateTrial();
            Dialog dialog = open(1);
            assertEquals("Subscribe", text(dialog, R.id.act_btn));
            assertTrue(text(dialog, R.id.benefits_tv), text(dialog, R.id.benefits_tv).matches(expected[i]));
        }
    }

    @Test
    public void expiredTrialAsksToSubscribeWithPriceIfKnown() throws Exception {
        String[] expected = {"Your trial has ended. Subscribe for €4.99 a month to keep playing the full game.",
                "Your trial has ended. Subscribe to keep playing the full game."};
        String[] languages = {"en", "fr"};
        for (int i = 0; i < 2; i++) {
            init(Sylatia.ONE_SECOND_GAME_TRIAL, languages[i]);
            activateTrial();
            Thread.sleep(1100);
            assertEquals(expected[i], text(open(2), R.id.benefits_tv));
        }
    }

    @Test
    public void subscriberIsOfferedMoreGames() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "en");
        SdkTestSupport.registerPaidMasterAppUser();
        Dialog dialog = open(3);
        assertEquals("You are subscribed", text(dialog, R.id.purchase_title_tv));
        assertEquals("Play more games", text(dialog, R.id.act_btn));
        assertEquals("Your subscription is active", text(dialog, R.id.benefits_tv));
    }

    @Test
    public void startingTheTrialSavesItRegistersItAndCelebrates() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "en");
        Dialog dialog = open(0);
        // Frames one at a time, so the confetti is caught in flight.
        ShadowChoreographer.setPaused(true);
        dialog.findViewById(R.id.act_btn).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("Your free trial has started: 7 days of the full game.", text(dialog, R.id.success_trial_benefits_tv));
        assertFalse("the replaced carousel still pages", pager(dialog).hasMessages(0));
        ParticleView confetti = dialog.findViewById(R.id.success_confetti_lav);
        Bitmap bitmap = Bitmap.createBitmap(confetti.getWidth(), confetti.getHeight(), Bitmap.Config.ARGB_8888);
        confetti.draw(new Canvas(bitmap));
        assertFalse(bitmap.sameAs(Bitmap.createBitmap(confetti.getWidth(), confetti.getHeight(), Bitmap.Config.ARGB_8888)));

        TrialPeriod.init(Sylatia.ONE_WEEK_GAME_TRIAL);
        assertTrue(TrialPeriod.getInstance().isTrialActivated());
        SdkTestSupport.awaitLine(from, "pinpoint event ANALYTICS EVENT_CLICK_WHAT_IS_SHAZING");

        dialog.findViewById(R.id.success_return_game_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonDismissesTheDialogAndFinishesTheActivity() throws Exception {
        init(Sylatia.ONE_WEEK_GAME_TRIAL, "en");
        Dialog dialog = open(0);
        assertTrue(pager(dialog).hasMessages(0));
        dialog.findViewById(R.id.close_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse("the dismissed carousel still pages", pager(dialog).hasMessages(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void masterAppMissingOpensTheStoreAndStartsTheMonitor() throws Exception {
        init(Sylatia.NO_GAME_TRIAL, "en");
        Dialog dialog = open(0);
        dialog.findViewById(R.id.act_btn).performClick();
        ShadowLooper.idleMainLooper();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SDK_KEY + "," + PACKAGE_ID + ",false", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.multiscription.app", store.getDataString());
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(MasterAppMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(PACKAGE_ID, monitor.getStringExtra("SOURCE_PACKAGE_ID"));
        assertEquals(SDK_KEY, monitor.getStringExtra("SOURCE_SDK_KEY"));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedMasterAppOpensWithTheGamesKey() throws Exception {
        init(Sylatia.NO_GAME_TRIAL, "en");
        SdkTestSupport.installMasterApp();
        open(0).findViewById(R.id.act_btn).performClick();
        ShadowLooper.idleMainLooper();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.multiscription.app", launch.getComponent().getPackageName());
        assertTrue(launch.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals(PACKAGE_ID, launch.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals(SDK_KEY, launch.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
