/*
 * onStartCommand saves the game's package and SDK key from its intent extras and posts a check on
 * the handler. Each check asks the package manager for the master app's launch intent and, while
 * there is none, reposts itself every two seconds. Once the app is found, the launch intent
 * carries the saved ids under other extra names, the service stops itself, and onDestroy removes
 * any check still pending.
 */
package com.sylatia.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Started when the player was sent to the store for the master app: once the master app is
 * installed it is opened with the game's package and SDK key, and the service stops.
 */
public class MasterAppMonitorService extends Service {
    private static final String MASTER_APP = "com.multiscription.app";
    private static final long CHECK_INTERVAL_MS = 2000;

    private final Handler handler = new Handler();
    private String sourcePackageId;
    private String sourceSdkKey;

    private final Runnable checkInstalled = new Runnable() {
        @Override
        public void run() {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MASTER_APP);
            if (launchIntent == null) {
                // Polling only ends by finding the app or by the service being destroyed.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
                return;
            }
            // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            launchIntent.putExtra("SOURCE_APPLICATION_PACKAGE_ID", sourcePackageId);
            launchIntent.putExtra("SOURCE_APPLICATION_SDK_KEY", sourceSdkKey);
            startActivity(launchIntent);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sourcePackageId = intent.getStringExtra("SOURCE_PACKAGE_ID");
        sourceSdkKey = intent.getStringExtra("SOURCE_SDK_KEY");
        // Removing first keeps a repeated start to one polling loop, with the newest ids replacing
        // the old ones.
        handler.removeCallbacks(checkInstalled);
        handler.post(checkInstalled);
        // If the process is killed, the system restarts the service with the same intent, so the
        // extras are read again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkInstalled);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
