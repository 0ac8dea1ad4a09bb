/*
 * Builds analytics events from device and account details, queues them, and posts each one to the
 * Pinpoint events path once SDK credentials are at hand. registerEvent fills a BatchItem from the
 * abstract getters and adds it to mConsumableEventQueue, and the queue hands items back through
 * handleObject. handleObject loads stored credentials or fetches them first.
 * pushNextEventQueueContinuedAfterAuth copies the credentials into the CommonNetworkBroker
 * singleton, sends the item, and then advances, repeats or re-adds it in the queue depending on
 * the outcome. Credentials persist under SDK_CREDENTIALS, so clearing that key forces a new fetch
 * on the next attempt.
 */
package com.sylatia.commonlib;

import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.sylatia.commonlib.pinpoint.BatchItem;
import com.sylatia.commonlib.pinpoint.BatchItemContainer;
import com.sylatia.commonlib.pinpoint.Demographic;
import com.sylatia.commonlib.pinpoint.Endpoint;
import com.sylatia.commonlib.pinpoint.EndpointId;
import com.sylatia.commonlib.pinpoint.EventId;
import com.sylatia.commonlib.pinpoint.Events;
import com.sylatia.commonlib.pinpoint.User;

import java.util.Locale;
import java.util.TimeZone;

public abstract class CommonServiceBroker implements ConsumableQueue.ObjectHandler {

    public static final String EVENT_CLICK_WHAT_IS_SHAZING = "EVENT_CLICK_WHAT_IS_SHAZING";
    public static final String EVENT_OPEN = "EVENT_OPEN";
    public static final String EVENT_TRIAL_FROM_GAME = "EVENT_CLICK_WHAT_IS_SHAZING";
    public static final String EVENT_SUBSCRIBE_FROM_MASTER_APP = "EVENT_SUBSCRIBE_FROM_MASTER_APP";
    public static final String EVENT_SUBSCRIBE_FROM_GAME = "EVENT_SUBSCRIBE_FROM_GAME";
    private static final String TAG = "CommonServiceBroker";
    public static final String SDK_CREDENTIALS = "SDK_CREDENTIALS";

    private static final String PATH_SDK_CREDENTIALS = "/sdk-credentials";

    /**
     * The queue gets this broker as its ObjectHandler, so queued items come back through
     * handleObject. The broker then steers the queue with triggerNextEvent, triggerCurrentEvent
     * and readdEvent.
     */
    protected ConsumableQueue mConsumableEventQueue = new ConsumableQueue(this);
    /**
     * Holds the working copy of the credentials. It is reloaded from storage on every handleObject
     * call and replaced when a fetch succeeds.
     */
    private SDKCredentialsInfo mSDKCredentialsInfo;

    @Override
    public void handleObject(Object obj) {
        // Reading storage on each call lets a key cleared after an auth error be seen on the next
        // attempt.
        mSDKCredentialsInfo = GenericPersistenceManager.getInstance().get(SDK_CREDENTIALS, SDKCredentialsInfo.class);

        if (mSDKCredentialsInfo == null){
            // With no stored credentials, fetch them first. The send after a fetch passes false,
            // so a later auth error neither clears the new credentials nor repeats the item.
            fetchSDKCredentials(new Callback() {
                @Override
                public void success(Object response) {
                    pushNextEventQueueContinuedAfterAuth((BatchItemContainer) obj, false);
                }

                @Override
                public void failure(String message) {
                    Log.e("DEBUG:::", "FAILURE:" + message);
                }
            });
        } else {
            // Stored credentials may be stale, so true allows one clear-and-repeat on an auth
            // error.
            pushNextEventQueueContinuedAfterAuth((BatchItemContainer) obj, true);
        }
    }

    /**
     * Builds one analytics event and only queues it; the send happens later through handleObject.
     * A null user id, family id or triggering game becomes an empty string, while the Android id
     * and SDK key are passed on as returned.
     */
    public void registerEvent(String eventName){

        BatchItem batchItem = new BatchItem();
        EndpointId endpointId = new EndpointId();
        batchItem.setEndpointId(endpointId);

        Endpoint endpoint = new Endpoint();
        Demographic demographic = new Demographic();
        demographic.setMake(Build.MANUFACTURER);
        demographic.setModel(Build.MODEL);
        // Holds the JVM os.version property, which on Android is the kernel version; the Android
        // release goes into the platform version below.
        demographic.setModelVersion(System.getProperty("os.version"));
        demographic.setTimezone(TimeZone.getDefault().getDisplayName());
        demographic.setLocale(Locale.getDefault().getLanguage());
        demographic.setAppVersion(getAppVersion());
        demographic.setPlatform("Android");
        demographic.setPlatformVersion(Build.VERSION.RELEASE);

        endpoint.setDemographic(demographic);
        endpoint.setUser(new User());

        Events events = new Events();

        EventId eventId = new EventId();
        events.setEventId(eventId);


        eventId.setUserId(getUserId() != null ? getUserId() : "");
        eventId.setAndroidId(getAndroidId());
        eventId.setFamilyId(getFamilyId() != null ? getFamilyId() : "");
        eventId.setSDKKey(getSDKKey());
        eventId.setTriggeringGame(getTriggeringGame() != null ? getTriggeringGame() : "");
        eventId.setCustomEvent(eventName);
        eventId.setEventType("ANALYTICS");
        eventId.setClientSdkVersion("1.0");
        // Sets an ISO-8601 UTC time with milliseconds and a literal Z suffix.
        eventId.setTimestamp(CommonNetworkBroker.getUTCTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        eventId.setInTrial(isInTrial());
        eventId.setHasActiveSubscription(hasActiveSubscription());

        endpointId.setEndpoint(endpoint);
        endpointId.setEvents(events);

        // Every event is sent as a POST to /events; the container carries the path and method to
        // the network broker.
        mConsumableEventQueue.add(new BatchItemContainer(batchItem, "/events", Request.Method.POST));

    }

    /**
     * Supplied by the host app and read on each registerEvent call.
     */
    public abstract String getSDKKey();

    public abstract String getTriggeringGame();

    public abstract String getAndroidId();

    public abstract String getAppVersion();

    public abstract String getUserId();

    public abstract String getFamilyId();

    public abstract boolean isInTrial();

    public abstract boolean hasActiveSubscription();

    /**
     * The cached credentials are set on the shared network broker before every send because the
     * broker holds them as state for sendPinpointPost. mSDKCredentialsInfo is non-null here for
     * both callers: handleObject's else branch checks it, and a successful fetch assigns it before
     * its callback runs.
     */
    private void pushNextEventQueueContinuedAfterAuth(final BatchItemContainer obj, final boolean retryAfterAuthError){

        CommonNetworkBroker.getInstance().setSDKSecret(mSDKCredentialsInfo.getSecretKey());
        CommonNetworkBroker.getInstance().setSDKAccessKey(mSDKCredentialsInfo.getAccessKeyId());
        CommonNetworkBroker.getInstance().setAmzSecurityToken(mSDKCredentialsInfo.getSessionToken());
        CommonNetworkBroker.getInstance().sendPinpointPost(obj, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                Log.d(TAG, "PINPOINT:" + response);
                // Only a success moves the queue on to the next item.
                mConsumableEventQueue.triggerNextEvent();
            }

            @Override
            public void failure(int code, String message) {
                Log.d(TAG, "PINPOINT error:" + code + ":" + message);
                // When a repeat is allowed, the stored credentials are cleared and the same item
                // is triggered again, so handleObject finds nothing stored and fetches fresh
                // credentials. Without it, this callback does nothing more with the queue.
                if(retryAfterAuthError){
                    GenericPersistenceManager.getInstance().set(SDK_CREDENTIALS, null);
                    Log.d(TAG, "PINPOINT auth reauth");
                    mConsumableEventQueue.triggerCurrentEvent();
                }
            }

            @Override
            public void networkFailure() {
                Log.d(TAG, "PINPOINT networkFailure");
                // Transport failures keep the credentials and put the item back for a later
                // attempt.
                mConsumableEventQueue.readdEvent();
            }

            @Override
            public void serverFailure() {
                Log.d(TAG, "PINPOINT serverFailure");
                mConsumableEventQueue.readdEvent();
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");

                // Handled the same as failure: one clear-and-repeat when allowed.
                if(retryAfterAuthError){
                    GenericPersistenceManager.getInstance().set(SDK_CREDENTIALS, null);
                    Log.d(TAG, "PINPOINT auth reauth");
                    mConsumableEventQueue.triggerCurrentEvent();
                }
            }
        });
    }



    private void fetchSDKCredentials(final Callback callback){
        // Adds ?id= with the cached credential id when one exists. When called from handleObject
        // the field is null, so the bare path is used.
        CommonNetworkBroker.getInstance().sendGet(PATH_SDK_CREDENTIALS + (mSDKCredentialsInfo == null ? "" : "?id=" + mSDKCredentialsInfo.getId()), null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                mSDKCredentialsInfo = gson.fromJson((String)response, SDKCredentialsInfo.class);
                // Persisting lets later handleObject calls reuse these credentials without another
                // fetch.
                GenericPersistenceManager.getInstance().set(SDK_CREDENTIALS, mSDKCredentialsInfo);

                if(callback != null) callback.success(response);
            }

            @Override
            public void failure(int code, String message) {
                Log.d("DEBUG::", "failure:" + code + "/" + message);
                // Callers receive a null message; the code and text only reach the log.
                if(callback != null) callback.failure(null);
            }

            @Override
            public void networkFailure() {
                Log.d("DEBUG::", "networkFailure");
                if(callback != null) callback.failure(null);
            }

            @Override
            public void serverFailure() {
                Log.d("DEBUG::", "serverFailure");
                if(callback != null) callback.failure(null);
            }

            @Override
            public void authFailure() {
                Log.d("DEBUG::", "authFailure");
            }
        });
    }

    /**
     * Gives the JSON shape of the credentials response, mapped by the SerializedName keys. It is
     * stored back as JSON under SDK_CREDENTIALS.
     */
    public class SDKCredentialsInfo{

        @SerializedName("id")
        private String id;

        @SerializedName("access_key_id")
        private String accessKeyId;

        @SerializedName("secret_key")
        private String secretKey;

        @SerializedName("session_token")
        private String sessionToken;

        @SerializedName("expiry")
        private String expiry;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public void setSecretKey(String secretKey) {
            this.secretKey = secretKey;
        }

        public String getExpiry() {
            return expiry;
        }

        public void setExpiry(String expiry) {
            this.expiry = expiry;
        }
    }

}
