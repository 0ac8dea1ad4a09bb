package com.sylatia.sdk;

/**
 * Implemented by the game and handed to Sylatia.init.
 */
public interface PluginCallback {
    /**
     * Called once the app status has been fetched, successfully or not.
     */
    void pluginReady();

    /**
     * Called every second on the main thread, for example to refresh the trial time left.
     */
    void pluginStateChanged();
}
