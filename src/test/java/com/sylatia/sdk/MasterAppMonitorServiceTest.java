/*
 * Checks that MasterAppMonitorService starts nothing while the master app is absent, and that once
 * it is installed the service launches its launcher activity, passing on the game's package ID and
 * SDK key under new extra names, and then stops itself.
 */
package com.sylatia.sdk;

import static com.sylatia.sdk.SdkTestSupport.PACKAGE_ID;
import static com.sylatia.sdk.SdkTestSupport.SDK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MasterAppMonitorServiceTest {

    @Test
    public void opensTheMasterAppOnceInstalledThenStops() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, MasterAppMonitorService.class)
                .putExtra("SOURCE_PACKAGE_ID", PACKAGE_ID)
                .putExtra("SOURCE_SDK_KEY", SDK_KEY);
        MasterAppMonitorService service = Robolectric.buildService(MasterAppMonitorService.class, start)
                .create().startCommand(0, 1).get();
        // Ten seconds of main-looper time pass with no launch.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        SdkTestSupport.installMasterApp();
        // The launch happens within two looper seconds of the install, so the service keeps
        // checking on the main looper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.multiscription.app", launch.getComponent().getPackageName());
        // A service has no activity task, so Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from it.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(launch.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals(PACKAGE_ID, launch.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID"));
        assertEquals(SDK_KEY, launch.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
