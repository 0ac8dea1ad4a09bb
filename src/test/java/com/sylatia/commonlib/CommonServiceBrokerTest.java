package com.sylatia.commonlib;

import static com.sylatia.sdk.SdkTestSupport.PACKAGE_ID;
import static com.sylatia.sdk.SdkTestSupport.SDK_KEY;

import android.app.Application;

import com.sylatia.sdk.SdkTestSupport;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceBrokerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SDKServiceBroker broker;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.standIn();
        SdkTestSupport.resetSdk();
        broker = SDKServiceBroker.getInstance();
        broker.init(app, app, Sylatia.ONE_WEEK_GAME_TRIAL, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY,
                "3.3.0", SDK_KEY, PACKAGE_ID);
    }

    @Test
    public void registeredEventReachesPinpointSigned() throws Exception {
        int from = SdkTestSupport.standIn().size();
        broker.registerEvent(CommonServiceBroker.EVENT_OPEN);
        SdkTestSupport.awaitLine(from, "pinpoint event ANALYTICS EVENT_OPEN");
    }
}
