package com.cybebex.hedgehogsadventureslite;

import android.app.Activity;
import android.os.Bundle;

import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.Sylatia;

/**
 * The game's start, as far as the SDK goes: it initialises Sylatia and offers the subscription
 * once the plug-in is ready.
 */
public class MainActivity extends Activity implements PluginCallback {
    /**
     * Passed both to init and to the purchase dialog, so the two always use the same key.
     */
    private static final String SDK_KEY = "hal-3f9a-sdk-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sylatia.init(getApplication(), this, Sylatia.ONE_WEEK_GAME_TRIAL,
                Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY, BuildConfig.VERSION_NAME, SDK_KEY,
                BuildConfig.APPLICATION_ID, this);
    }

    @Override
    public void pluginReady() {
        Sylatia.showPurchaseDialog(this, "Hedgehogs Adventures Lite", BuildConfig.APPLICATION_ID, SDK_KEY,
                Sylatia.ThemeColor.GOLD);
    }

    /**
     * Per PluginCallback this runs every second on the main thread, so anything added here must
     * stay cheap.
     */
    @Override
    public void pluginStateChanged() {
    }
}
