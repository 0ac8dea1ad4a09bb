/*
 * Fetches, caches and persists short-lived SDK credentials and uses them to register a push token
 * as a Pinpoint endpoint. registerPushToken first awaits getSdkCredentials, then builds a one-item
 * GCM endpoint batch and sends it through a PinpointApiClient signed with those credentials. It
 * completes its own future with the HTTP status or the failure. The singleton's sdkCredentials
 * field is shared by both credential methods and the asynchronous fetch callback, and is mirrored
 * in persistent storage under SDK_CREDENTIALS. Base URLs for both services are chosen once, in the
 * constructor, from the stored environment setting.
 */
package com.sylatia.commonlib.retrofit.pinpoint;

import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.model.ChannelType;
import com.sylatia.commonlib.retrofit.pinpoint.model.Demographic;
import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchItem;
import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchRequest;
import com.sylatia.commonlib.retrofit.pinpoint.model.Location;
import com.sylatia.commonlib.retrofit.pinpoint.model.OptOutType;
import com.sylatia.commonlib.retrofit.pinpoint.model.User;
import com.sylatia.commonlib.retrofit.sdkapi.SdkAPIClient;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class PinpointService {
    private static PinpointService pinpointService;
    /**
     * In-memory copy of the credentials; written by the fetch callback and by
     * ensureValidSdkCredentials, read by both credential methods.
     */
    SdkCredentials sdkCredentials;

    private String sdkApiBaseUrl;
    private String pinpointBaseUrl;

    private PinpointService() {
        // Picks production URLs when the stored environment equals CommonNetworkBroker.ENV_PROD,
        // defaulting to ENV_PROD's string form when nothing is stored, and test URLs otherwise;
        // the choice is fixed for the singleton's lifetime.
        if (GenericPersistenceManager.getInstance()
                .getString(GenericPersistenceManager.KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD.toString())
                .equals(CommonNetworkBroker.ENV_PROD)) {
            sdkApiBaseUrl = "https://api.service.example/v1/";
            pinpointBaseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/YOUR_PROD_PINPOINT_APP_ID/";
        } else {
            sdkApiBaseUrl = "https://api.test.service.example/v1/";
            pinpointBaseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/YOUR_TEST_PINPOINT_APP_ID/";
        }
    }

    public static PinpointService getInstance() {
        if (pinpointService == null) {
            pinpointService = new PinpointService();
        }
        return pinpointService;
    }


    /**
     * Get SDK credentials with automatic caching
     */
    public CompletableFuture<SdkCredentials> getSdkCredentials() throws Exception {
        CompletableFuture<SdkCredentials> future = new CompletableFuture<>();

        // Credentials are cached in memory and also persisted under SDK_CREDENTIALS so they survive
        // restarts.
        if (sdkCredentials == null) {
            // Try to read from persistent storage if it's not in memory
            sdkCredentials = GenericPersistenceManager.getInstance().get(CommonServiceBroker.SDK_CREDENTIALS, SdkCredentials.class);
        }

        if (sdkCredentials != null) {
            // The expiry is read as a UTC instant and converted to the local zone; isBefore
            // compares instants, so the zone shift does not change the outcome.
            DateTime expiryInUTC = new DateTime(sdkCredentials.expiry, DateTimeZone.UTC);
            DateTime expiry = expiryInUTC.withZone(DateTimeZone.getDefault());

            DateTime now = new DateTime();

            // Valid credentials complete the future at once; the fetch below still runs and
            // refreshes memory and storage, and its later complete call leaves the already
            // finished future unchanged.
            if (now.isBefore(expiry)) {
                future.complete(sdkCredentials);
            }
        }

        // A new single-thread executor is created on each call and shut down once its task has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            SdkAPIClient sdkAPIClient = new SdkAPIClient(sdkApiBaseUrl);
            sdkAPIClient.getClient().getSdkCredentials().enqueue(new Callback<SdkCredentials>() {
                @Override
                public void onResponse(Call<SdkCredentials> call, Response<SdkCredentials> response) {
                    // body() is null for non-2xx responses, so null is then cached, persisted and
                    // delivered; registerPushToken turns a null result into a Bad credentials
                    // failure.
                    sdkCredentials = response.body();
                    GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, sdkCredentials);
                    future.complete(sdkCredentials);
                }

                @Override
                public void onFailure(Call<SdkCredentials> call, Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        });
        // shutdown lets the submitted task finish, and that task only enqueues the call, so the
        // thread ends quickly while the HTTP callback completes the future later.
        executor.shutdown();
        return future;
    }


    /**
     * Register push token with AWS Pinpoint service.
     */
    public CompletableFuture<String> registerPushToken(String pushToken, Demographic demographic, Map<String, List<String>> listAttributes, Map<String, String> attributes,
                                                       Location location, User user, String token) {
        // Completes with the HTTP status code as text, e.g. "202", or exceptionally with the
        // credential, transport or HTTP failure.
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            getSdkCredentials()
                    .thenAccept(credentials -> {
                        if (credentials == null) {
                            future.completeExceptionally(new IOException("Bad credentials"));
                            return;
                        }
                        // A single endpoint on the GCM channel with opt-out NONE carries the push
                        // token and all caller-supplied data; the remaining slots are passed as
                        // null.
                        EndpointBatchItem endpoint = new EndpointBatchItem(ChannelType.GCM, pushToken, null, OptOutType.NONE, null, location,
                                demographic, null, listAttributes, attributes, user, token);
                        EndpointBatchRequest endpointBatchRequest = new EndpointBatchRequest(Arrays.asList(endpoint));

                        // A new client is built per registration with the credentials just
                        // delivered, so each call signs with whatever getSdkCredentials produced.
                        PinpointApiClient pinpointApiClient = new PinpointApiClient(credentials, pinpointBaseUrl);
                        pinpointApiClient.getClient().updateEndpoint(endpointBatchRequest)
                                .enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // Responses outside 200..299 fail the future with the
                                        // HTTP status.
                                        if (response.code() >= 200 && response.code() < 300) {
                                            future.complete("" + response.code());
                                        } else {
                                            future.completeExceptionally(new HttpException(response));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        future.completeExceptionally(t);
                                    }
                                });
                    })
                    .exceptionally(t -> {
                        future.completeExceptionally(t);
                        return null;
                    });

        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Returns at once when cached or stored credentials have not expired; otherwise starts
     * getSdkCredentials and returns without waiting, so sdkCredentials and storage are updated
     * only when that future completes.
     */
    private void ensureValidSdkCredentials() throws Exception {
        if (sdkCredentials == null) {
            // Try to read from persistent storage if it's not in memory
            sdkCredentials = GenericPersistenceManager.getInstance().get(CommonServiceBroker.SDK_CREDENTIALS, SdkCredentials.class);
        }

        if (sdkCredentials != null) {
            DateTime expiryInUTC = new DateTime(sdkCredentials.expiry, DateTimeZone.UTC);
            DateTime expiry = expiryInUTC.withZone(DateTimeZone.getDefault());

            DateTime now = new DateTime();

            if (now.isBefore(expiry)) {
                return;
            }
        }

        getSdkCredentials()
                .thenAccept(credentials -> {
                    // Runs only on successful completion, repeating the store the fetch callback
                    // already made, including a null result.
                    this.sdkCredentials = credentials;
                    GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, credentials);
                });
    }
}
