/*
 * Tests how SDKServiceBroker and CommonNetworkBroker send analytics events, checked through the
 * lines the server process from SdkTestSupport.standIn() prints. Each test records how many lines
 * exist, resets the SDK and initializes a fresh broker with a one-week trial, so only this test's
 * requests are counted. Network trouble is simulated by swapping CommonNetworkBroker's private
 * Volley queue for one whose HTTP stack throws, and where needed swapping the original back.
 */
package com.sylatia.commonlib;

import static com.sylatia.sdk.SdkTestSupport.PACKAGE_ID;
import static com.sylatia.sdk.SdkTestSupport.SDK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;
import com.sylatia.sdk.SdkTestSupport;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceBrokerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SDKServiceBroker broker;
    /**
     * Number of server lines printed before this test; passed to linesSince and awaitLine as the
     * starting index.
     */
    private int from;

    @Before
    public void setUp() throws Exception {
        from = SdkTestSupport.standIn().size();
        SdkTestSupport.resetSdk();
        broker = SDKServiceBroker.getInstance();
        // init must run before any registerEvent, since these tests call the broker directly and
        // never go through Sylatia.init.
        broker.init(app, app, Sylatia.ONE_WEEK_GAME_TRIAL, Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_DAY,
                "3.3.0", SDK_KEY, PACKAGE_ID);
    }

    @Test
    public void registeredEventReachesPinpointSigned() throws Exception {
        broker.registerEvent(CommonServiceBroker.EVENT_OPEN);
        SdkTestSupport.awaitLine(from, "pinpoint event ANALYTICS EVENT_OPEN");
    }

    @Test
    public void rejectedCredentialsAreDroppedAndTheEventGoesAgainWithFreshOnes() throws Exception {
        // Stores credentials the server never issued, so the first signed send is refused.
        GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, SdkTestSupport.unknownCredentials());

        broker.registerEvent(CommonServiceBroker.EVENT_OPEN);
        SdkTestSupport.awaitLine(from, "pinpoint event ANALYTICS EVENT_OPEN");
        List<String> sends = SdkTestSupport.linesSince(from, "/events -> ");
        // Exactly two sends: the first rejected with 403 for the stored key, the second accepted
        // after new credentials were fetched.
        assertTrue(sends.toString(), sends.size() == 2 && sends.get(0).endsWith("403 unknown access key id ASIAUNKNOWNKEY0000"));
        // The rejected credentials lead to exactly one fresh credentials request.
        assertTrue(SdkTestSupport.linesSince(from, "/v1/sdk-credentials -> 200").size() == 1);
    }

    @Test
    public void eventThatMetANetworkFailureGoesFirstWithTheNextOne() throws Exception {
        broker.registerEvent(CommonServiceBroker.EVENT_OPEN);
        // A first event travels the normal path, so credentials are in place before the queue is
        // swapped.
        SdkTestSupport.awaitLine(from, "pinpoint event ANALYTICS EVENT_OPEN");

        // Every request on this queue throws IOException, which Volley's BasicNetwork reports as a
        // network error without a response.
        RequestQueue offline = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                throw new IOException("offline");
            }
        }));
        AtomicBoolean failed = new AtomicBoolean();
        // Set once a request on the offline queue has finished, that is, after its error was
        // delivered.
        offline.addRequestEventListener((request, event) -> failed.set(event == RequestQueue.RequestEvent.REQUEST_FINISHED));
        offline.start();
        // swapField returns the live queue so it can be put back.
        RequestQueue online = SdkTestSupport.swapField(CommonNetworkBroker.getInstance(), CommonNetworkBroker.class, "queue", offline);
        broker.registerEvent(CommonServiceBroker.EVENT_SUBSCRIBE_FROM_GAME);
        // Waits until the subscribe-from-game event has failed on the offline queue.
        SdkTestSupport.waitFor(failed::get);

        SdkTestSupport.swapField(CommonNetworkBroker.getInstance(), CommonNetworkBroker.class, "queue", online);
        broker.registerEvent(CommonServiceBroker.EVENT_SUBSCRIBE_FROM_MASTER_APP);
        SdkTestSupport.awaitLine(from, "EVENT_SUBSCRIBE_FROM_MASTER_APP");
        List<String> events = SdkTestSupport.linesSince(from, "pinpoint event ANALYTICS EVENT_SUBSCRIBE_FROM_");
        // Exactly two subscribe events reach the server, the failed one first, so a failed event
        // is resent ahead of the next one.
        assertTrue(events.toString(), events.size() == 2 && events.get(0).contains("EVENT_SUBSCRIBE_FROM_GAME"));
    }

    @Test
    public void postWithInfiniteRetriesIsSentAgainAfterATimeout() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Fails the first attempt with a timeout and answers 200 with the body "sent" after that.
        RequestQueue flaky = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                if (attempts.incrementAndGet() == 1) {
                    throw new SocketTimeoutException("slow");
                }
                return new HttpResponse(200, Collections.emptyList(), "sent".getBytes());
            }
        }));
        flaky.start();
        SdkTestSupport.swapField(CommonNetworkBroker.getInstance(), CommonNetworkBroker.class, "queue", flaky);
        AtomicReference<Object> outcome = new AtomicReference<>();
        // Each callback writes a distinct value, so a wrong outcome shows which path ran.
        CommonNetworkBroker.getInstance().sendPostInfiniteRetries("/usage", null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                outcome.set(response);
            }

            @Override
            public void failure(int statusCode, String response) {
                outcome.set("failure " + statusCode);
            }

            @Override
            public void networkFailure() {
                outcome.set("network failure");
            }

            @Override
            public void serverFailure() {
                outcome.set("server failure");
            }

            @Override
            public void authFailure() {
                outcome.set("auth failure");
            }
        });
        SdkTestSupport.waitFor(() -> outcome.get() != null);
        // success received the response body as the string "sent".
        assertEquals("sent", outcome.get());
        // Two attempts: the timeout was retried once and the retry succeeded.
        assertEquals(2, attempts.get());
    }

    @Test
    public void hidingTheLastActivityReportsTheTimeUsed() throws Exception {
        // setup drives the activity to resumed; pause and stop then leave no activity visible,
        // which makes the initialized broker report a TIMEUSAGE event.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        SdkTestSupport.awaitLine(from, "pinpoint event TIMEUSAGE TIMEUSAGE");
    }
}
