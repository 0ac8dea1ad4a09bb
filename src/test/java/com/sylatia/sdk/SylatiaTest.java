package com.sylatia.sdk;

import static com.sylatia.sdk.SdkTestSupport.PACKAGE_ID;
import static com.sylatia.sdk.SdkTestSupport.SDK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SylatiaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger ready = new AtomicInteger();

    private final PluginCallback callback = new PluginCallback() {
        @Override
        public void pluginReady() {
            ready.incrementAndGet();
        }

        @Override
        public void pluginStateChanged() {
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.standIn();
        SdkTestSupport.resetSdk();
    }

    @Test
    public void purchaseDialogOffersTheTrialAfterInit() throws Exception {
        Sylatia.init(app, app, Sylatia.ONE_WEEK_GAME_TRIAL, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY,
                "3.3.0", SDK_KEY, PACKAGE_ID, callback);
        SdkTestSupport.waitFor(() -> ready.get() == 1);

        Sylatia.showPurchaseDialog(app, "Hedgehogs", PACKAGE_ID, SDK_KEY, Sylatia.ThemeColor.PINK);
        SdkTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Play Hedgehogs without limits", ((TextView) dialog.findViewById(R.id.purchase_title_tv)).getText().toString());
        assertEquals("TRY 7 DAYS FOR FREE", ((TextView) dialog.findViewById(R.id.act_btn)).getText().toString());
        RecyclerView carousel = dialog.findViewById(R.id.game_image_rc);
        assertEquals(3, carousel.getAdapter().getItemCount());
    }
}
