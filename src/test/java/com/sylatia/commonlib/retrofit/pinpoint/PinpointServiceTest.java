/*
 * Tests how PinpointService obtains the SDK credentials it signs requests with and how it
 * registers push tokens. registerPushToken returns a CompletableFuture that completes with the
 * response status as text or completes exceptionally; getSdkCredentials completes at once from
 * stored credentials that have not expired and otherwise fetches new ones. setUp initializes
 * GenericPersistenceManager itself because no broker init runs in these tests.
 */
package com.sylatia.commonlib.retrofit.pinpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.model.Demographic;
import com.sylatia.commonlib.retrofit.pinpoint.model.Location;
import com.sylatia.commonlib.retrofit.pinpoint.model.User;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;
import com.sylatia.sdk.SdkTestSupport;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java9.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class PinpointServiceTest {
    private int from;

    @Before
    public void setUp() throws Exception {
        from = SdkTestSupport.standIn().size();
        SdkTestSupport.resetSdk();
        GenericPersistenceManager.getInstance().initInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerPushTokenPutsASignedEndpoint() throws Exception {
        CompletableFuture<String> done = PinpointService.getInstance().registerPushToken("push-token-1",
                new Demographic(), null, null, new Location(), new User(), "endpoint-1");
        SdkTestSupport.waitFor(done::isDone);
        // The future completes with the status "202" as text.
        assertEquals("202", done.get());
        // Nothing was stored, so credentials are fetched before the endpoint is sent.
        SdkTestSupport.awaitLine(from, "backend api.service.example GET /v1/sdk-credentials -> 200");
        SdkTestSupport.awaitLine(from, "pinpoint endpoint GCM push-token-1");
    }

    @Test
    public void registrationFailsWhenPinpointRefusesItOrNoCredentialsCome() throws Exception {
        SdkCredentials unknown = SdkTestSupport.unknownCredentials();
        // Five minutes before expiry the stored credentials count as valid and are used without a
        // fetch; the server then refuses them.
        unknown.expiry = DateTime.now().plusMinutes(5).toString();
        GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, unknown);
        CompletableFuture<String> refused = PinpointService.getInstance().registerPushToken("push-token-2",
                new Demographic(), null, null, new Location(), new User(), "endpoint-2");
        SdkTestSupport.waitFor(refused::isDone);
        assertTrue(refused.isCompletedExceptionally());
        // After the refusal the service replaces its in-memory credentials with a fetched key
        // different from the unknown one.
        SdkTestSupport.waitFor(() -> !unknown.access_key_id.equals(PinpointService.getInstance().sdkCredentials.access_key_id));

        GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, null);
        PinpointService.getInstance().sdkCredentials = null;
        // With stored and in-memory credentials cleared and the credentials base URL on a .invalid
        // host, which never resolves, the credentials fetch fails.
        SdkTestSupport.swapField(PinpointService.getInstance(), PinpointService.class, "sdkApiBaseUrl", "https://sdk-api.invalid/v1/");
        CompletableFuture<String> offline = PinpointService.getInstance().registerPushToken("push-token-3",
                new Demographic(), null, null, new Location(), new User(), "endpoint-3");
        SdkTestSupport.waitFor(offline::isDone);
        // Without credentials the registration completes exceptionally.
        assertTrue(offline.isCompletedExceptionally());
    }

    @Test
    public void storedCredentialsServeAtOnceUntilTheyExpire() throws Exception {
        SdkCredentials stored = new SdkCredentials();
        stored.access_key_id = "ASIASTORED0000000";
        stored.expiry = DateTime.now().plusMinutes(5).toString();
        GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, stored);
        CompletableFuture<SdkCredentials> credentials = PinpointService.getInstance().getSdkCredentials();
        // Valid stored credentials come back in a future that is already complete, without a
        // request.
        assertTrue(credentials.isDone());
        assertEquals("ASIASTORED0000000", credentials.get().access_key_id);

        // The same object now expired five minutes ago, and it is also put in the service's
        // sdkCredentials field.
        stored.expiry = DateTime.now().minusMinutes(5).toString();
        PinpointService.getInstance().sdkCredentials = stored;
        credentials = PinpointService.getInstance().getSdkCredentials();
        // Expired credentials give a future that completes only after a fetch, with a different
        // key.
        assertFalse(credentials.isDone());
        SdkTestSupport.waitFor(credentials::isDone);
        assertNotEquals("ASIASTORED0000000", credentials.get().access_key_id);
    }
}
