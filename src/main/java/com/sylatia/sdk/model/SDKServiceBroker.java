/*
 * Sets up and runs the SDK for a host app as one shared instance. The first init call saves the
 * app's settings and registers a visibility monitor. It then starts three GET requests whose
 * parsed replies are stored through GenericPersistenceManager, and the getters read those stored
 * values back, supplying placeholders when nothing is stored. appVisible and appInvisible start
 * and stop a 30 second timer; each tick adds a usage event to the inherited mConsumableEventQueue.
 * Subscription state is reread from FetchUserFromProvider each time hasActiveSubscription runs,
 * and the user and family ids depend on that cached result.
 */
package com.sylatia.sdk.model;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sylatia.commonlib.Callback;
import com.sylatia.commonlib.CallbackNetwork;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.Environment;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.pinpoint.BatchItem;
import com.sylatia.commonlib.pinpoint.BatchItemContainer;
import com.sylatia.commonlib.pinpoint.Demographic;
import com.sylatia.commonlib.pinpoint.Endpoint;
import com.sylatia.commonlib.pinpoint.EndpointId;
import com.sylatia.commonlib.pinpoint.EventId;
import com.sylatia.commonlib.pinpoint.Events;
import com.sylatia.commonlib.pinpoint.Metrics;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SDKServiceBroker extends CommonServiceBroker {
    public static final String SHAZING_INFO = "SHAZING_INFO";
    public static final String APP_ICONS = "APP_ICONS";
    public static final String ENDING_TRIAL_TIME = "ENDING_TRIAL_TIME";
    public static final String GAME_IMAGE_LIST = "GAME_IMAGE_LIST";
    private static final String LAST_NOTIFICATION_TIMESTAMP = "LAST_NOTIFICATION_TIMESTAMP";
    public static final String PRODUCT_SINGLEUSER = "monthly_singleuser_subscription";
    public static final String PRODUCT_FAMILY = "monthly_family_subscription";
    private static final String ACCUMULATED_MS = "ACCUMULATED_MS";
    /**
     * Usage is measured in 30,000 ms steps, and the timer's first run happens one full interval
     * after it is scheduled.
     */
    private static final long TICK_INTERVAL = 30 * 1000;
    private static final int NOTIFICATION_ID = 43535;
    private static final String CHANNEL_ID = "232875";
    private static final String CURRENT_NOTIFICATION_COUNT = "CURRENT_NOTIFICATION_COUNT";
    private static final String TAG = "SDKServiceBroker";
    private static final String PATH_PRICE = "/price";
    private static final String PATH_APPS = "/apps";
    private static final String PATH_BENEFITS = "/benefits";
    /**
     * Expands to "/apps/%s/%s/benefits"; fetchGameImageList fills the two slots with packageId and
     * sdkKey, giving for example "/apps/pkg/key/benefits".
     */
    private static final String PATH_GAME_IMAGE = PATH_APPS + "/%s/%s" + PATH_BENEFITS;
    /**
     * Created lazily by getInstance; every accessor in the SDK shares this one object and its
     * state.
     */
    private static SDKServiceBroker INSTANCE; // Singleton
    private volatile boolean appIsRunning = false;
    private Application mApplication;
    /**
     * Read only inside the first-run block of init, so useEnvironment takes effect only if it is
     * called before the first init.
     */
    private Environment mSelectedEnvironment = Environment.PRODUCTION;
    private String packageId;
    private String sdkKey;
    private String appVersionName;
    private long mInGameTrialDuration;
    /**
     * Refreshed only by hasActiveSubscription; until that runs, getUserId and getFamilyId return
     * null.
     */
    private User mUser;
    private ApplicationVisibilityMonitor mApplicationMonitor;
    /**
     * Non-null exactly while the app is tracked as visible; appVisible and appInvisible use its
     * null state to avoid starting or stopping tracking twice.
     */
    private Timer tickTimer;
    /**
     * Start of the interval that the next handleTimeDiff call measures.
     */
    private long mLastTimeStamp;
    /**
     * Static and true by default, so isProjectActive reports true until a status reply from
     * fetchAppStatus says otherwise.
     */
    private static boolean mIsActive = true;

    // Make singleton from the class

    public static SDKServiceBroker getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (INSTANCE == null) {
            INSTANCE = new SDKServiceBroker();
        }
        return INSTANCE;
    }

    public void init(Application application,
                     Context context,
                     long inGameTrialDuration,
                     long notificationInterval,
                     String appVersionName,
                     String sdkKey,
                     String packageId) {

        // Setup runs only on the first call, while mApplication is still null. Later calls skip
        // straight to the subscription and notification checks. The persistence and network
        // singletons are initialised here because the fetches below, and every getter, depend on
        // them.
        if (mApplication == null) {
            mApplication = application;
            GenericPersistenceManager.getInstance().initInstance(application);
            TrialPeriod.init(inGameTrialDuration);
            CommonNetworkBroker.initInstance(mApplication);

            Environment env = CommonNetworkBroker.getInstance().getEnvironment();
            // The environment chosen through useEnvironment is stored in persistence only when it
            // differs from the one the network broker reports.
            if (mSelectedEnvironment != env) {
                GenericPersistenceManager.getInstance().setEnvironment(mSelectedEnvironment);
            }


            this.packageId = packageId;
            this.mInGameTrialDuration = inGameTrialDuration;
            this.appVersionName = appVersionName;
            this.sdkKey = sdkKey;

            mApplicationMonitor = new ApplicationVisibilityMonitor();
            // The monitor receives activity lifecycle events for the whole application; it is
            // registered once, because this block never runs again.
            mApplication.registerActivityLifecycleCallbacks(mApplicationMonitor);

            // The three fetches below start in parallel and finish asynchronously. Each success
            // replaces the stored copy. On failure the previous stored copy, or the getter's
            // placeholder, remains.
            fetchShazingPrice(Locale.getDefault().getLanguage(), new Callback() {
                @Override
                public void success(Object response) {
                    ShazingPrice shazingPrice = (ShazingPrice) response;

                    setShazingInfo(shazingPrice);
                }

                @Override
                public void failure(String response) {
                }
            });

            fetchAppIcons(new Callback() {
                @Override
                public void success(Object response) {
                    // The type is checked before the unchecked cast, so a reply that is not a list
                    // is dropped instead of overwriting the stored icons.
                    if (response instanceof List<?>) {
                        List<ShazingBenefit> shazingBenefitList = (List<ShazingBenefit>) response;
                        setAppIcons(shazingBenefitList);
                    }
                }

                @Override
                public void failure(String response) {
                }
            });

            fetchGameImageList(new Callback() {
                @Override
                public void success(Object response) {
                    if (response instanceof List<?>) {
                        List<GameImage> gameList = (List<GameImage>) response;
                        setGameImageList(gameList);
                    }
                }

                @Override
                public void failure(String response) {
                }
            });
        }

        // Users without an active subscription leave here, and their notification counters are not
        // changed.
        if(!hasActiveSubscription()) {
            return;
        }

        long lastNotificationTimestamp = GenericPersistenceManager.getInstance().getLong(LAST_NOTIFICATION_TIMESTAMP, 0L);
        // A stored value of 0 means no notification has been recorded yet. Otherwise the method
        // returns if the interval has not passed. For example, with an interval of 3,600,000 ms
        // and a last timestamp 1,000,000 ms ago, last >= now - 3,600,000 holds, so the method
        // returns.
        if (lastNotificationTimestamp != 0L) {
            if (lastNotificationTimestamp >= System.currentTimeMillis() - notificationInterval) {
                return;
            }
        }

        long currentNotificationCount = GenericPersistenceManager.getInstance().getLong(CURRENT_NOTIFICATION_COUNT, 0L);

        switch ((int)(currentNotificationCount % 10)) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            default:
                break;
        }


        // The count and timestamp are written together, so the next init call measures its
        // interval from this moment.
        GenericPersistenceManager.getInstance().putLong(CURRENT_NOTIFICATION_COUNT, currentNotificationCount + 1);
        GenericPersistenceManager.getInstance().putLong(LAST_NOTIFICATION_TIMESTAMP, System.currentTimeMillis());

    }


    /**
     * Only affects setup if called before the first init; see mSelectedEnvironment.
     */
    public void useEnvironment(Environment env) {
        mSelectedEnvironment = env;
    }

    public void setShazingInfo(ShazingPrice sInfo) {
        GenericPersistenceManager.getInstance().set(SHAZING_INFO, sInfo);
    }

    public ShazingPrice getShazingInfo() {
        return GenericPersistenceManager.getInstance().get(SHAZING_INFO, ShazingPrice.class);
    }

    public void setAppIcons(List<ShazingBenefit> shazingBenefitList) {
        GenericPersistenceManager.getInstance().set(APP_ICONS, shazingBenefitList);
    }

    /**
     * The TypeToken carries the generic element type that ShazingBenefit needs for
     * deserialisation, because a plain List.class would lose it.
     */
    public List<ShazingBenefit> getAppIcons() {
        Type shazingBenefitListType = new TypeToken<List<ShazingBenefit>>() {
        }.getType();
        List<ShazingBenefit> shazingBenefitList = GenericPersistenceManager.getInstance().get(APP_ICONS, shazingBenefitListType);
        // When nothing is stored yet, for example before the first fetch succeeds, six placeholder
        // benefits are returned. Each has an empty first field and the broken_image drawable id
        // written as a string.
        if (shazingBenefitList == null) {
            shazingBenefitList = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                shazingBenefitList.add(new ShazingBenefit("", String.valueOf(R.drawable.broken_image)));
            }
        }

        return shazingBenefitList;
    }

    private void setGameImageList(List<GameImage> gameImageList) {
        GenericPersistenceManager.getInstance().set(GAME_IMAGE_LIST, gameImageList);
    }

    public List<GameImage> getGameImageList() {
        Type gameImageListType = new TypeToken<List<GameImage>>() {
        }.getType();

        List<GameImage> gameImageList = GenericPersistenceManager.getInstance().get(GAME_IMAGE_LIST, gameImageListType);
        // When nothing is stored, three placeholder images are returned, each holding the
        // broken_image drawable id as a string.
        if (gameImageList == null) {
            gameImageList = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                gameImageList.add(new GameImage(String.valueOf(R.drawable.broken_image)));
            }
        }

        return gameImageList;
    }

    public void setTrialPeriod(TrialPeriod trialPeriod) {
        // Marks the passed object as activated before saving it under ENDING_TRIAL_TIME, so the
        // caller's instance is changed as well.
        trialPeriod.setTrialActivated(true);
        GenericPersistenceManager.getInstance().set(ENDING_TRIAL_TIME, trialPeriod);
    }

    public TrialPeriod getTrialPeriod() {
        // Returns the TrialPeriod singleton, which init set up with the in-game trial duration;
        // nothing is read from the ENDING_TRIAL_TIME entry here.
        return TrialPeriod.getInstance();
    }

    public void fetchShazingPrice(String locale, Callback callback) {
        // Needs mApplication, so this must run after init has stored the application. The network
        // country ISO fills both country parameters.
        TelephonyManager telephonyManager = (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getNetworkCountryIso();
        // With locale "en" and country "us" the path becomes
        // "/price?lang=en&country_sim=us&country_cell=us&iap_pid=monthly_singleuser_subscription".
        String path = PATH_PRICE
                + "?lang=" + locale
                + "&country_sim=" + countryIso
                + "&country_cell=" + countryIso
                + "&iap_pid=" + PRODUCT_SINGLEUSER;
        CommonNetworkBroker.getInstance().sendGet(path, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                // The raw reply string is parsed into ShazingPrice; serializeNulls affects only
                // serialisation, not this parse.
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonString = (String) response;
                ShazingPrice priceInfo = gson.fromJson(jsonString, ShazingPrice.class);
                callback.success(priceInfo);
            }

            @Override
            public void failure(int statusCode, String response) {
                // General, network and server failures are logged through the fire methods and
                // then reported to the callback with a null message. Auth failures are only logged
                // here.
                fireGeneralFailure(Integer.toString(statusCode), response);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");
            }

        });
    }

    public void fetchAppStatus(Callback callback) {
        // The status path combines packageId and sdkKey, so both must already be set by init.
        CommonNetworkBroker.getInstance().sendGet(PATH_APPS + "/" + packageId + "/" + sdkKey + "/status", null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonString = (String) response;
                ProjectStatus projectStatus = gson.fromJson(jsonString, new TypeToken<ProjectStatus>() {
                }.getType());
                // Updates the shared flag before notifying the caller, so isProjectActive already
                // reflects this reply when the callback runs.
                mIsActive = projectStatus.getIsActive();
                callback.success(projectStatus);
            }

            @Override
            public void failure(int statusCode, String response) {
                fireGeneralFailure(Integer.toString(statusCode), response);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            // Unlike the other fetches, an auth failure here is also passed to the callback as a
            // failure.
            @Override
            public void authFailure() {
                if (callback != null) {
                    callback.failure(null);
                }
            }

        });
    }

    public void fetchAppIcons(Callback callback) {
        // Requests the general benefits list, with no app or key in the path.
        CommonNetworkBroker.getInstance().sendGet(PATH_BENEFITS, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonString = (String) response;
                List<ShazingBenefit> shazingBenefitList = gson.fromJson(jsonString, new TypeToken<List<ShazingBenefit>>() {
                }.getType());
                callback.success(shazingBenefitList);
            }

            @Override
            public void failure(int statusCode, String response) {
                fireGeneralFailure(Integer.toString(statusCode), response);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");
            }

        });
    }

    public void fetchGameImageList(Callback callback) {
        // Uses PATH_GAME_IMAGE with this app's packageId and sdkKey.
        String path = String.format(PATH_GAME_IMAGE, packageId, sdkKey);
        CommonNetworkBroker.getInstance().sendGet(path, null, new CallbackNetwork() {
            @Override
            public void success(Object response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonString = (String) response;
                List<GameImage> gameImageList = gson.fromJson(jsonString, new TypeToken<List<GameImage>>() {
                }.getType());
                callback.success(gameImageList);
            }

            @Override
            public void failure(int statusCode, String response) {
                fireGeneralFailure(Integer.toString(statusCode), response);
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void networkFailure() {
                fireNetworkFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void serverFailure() {
                fireServerFailure();
                if (callback != null) {
                    callback.failure(null);
                }
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "Fetching game image list authFailure");
            }

        });
    }

    /**
     * Builds one TIMEUSAGE analytics item and appends it to the inherited event queue as a POST to
     * "/events"; nothing is sent from this method. timeDiff becomes the event's duration metric.
     */
    private void registerUsage(long timeDiff, Callback callback) {
        BatchItem batchItem = new BatchItem();
        EndpointId endpointId = new EndpointId();
        batchItem.setEndpointId(endpointId);

        Endpoint endpoint = new Endpoint();
        Demographic demographic = new Demographic();
        demographic.setMake(Build.MANUFACTURER);
        demographic.setModel(Build.MODEL);
        // The os.version system property gives the kernel version string, while the Android
        // release goes into platformVersion below.
        demographic.setModelVersion(System.getProperty("os.version"));
        demographic.setTimezone(TimeZone.getDefault().getDisplayName());
        demographic.setLocale(Locale.getDefault().getLanguage());
        demographic.setAppVersion(getAppVersion());
        demographic.setPlatform("Android");
        demographic.setPlatformVersion(Build.VERSION.RELEASE);
        endpoint.setDemographic(demographic);

        com.sylatia.commonlib.pinpoint.User user = new com.sylatia.commonlib.pinpoint.User();
        endpoint.setUser(user);

        Events events = new Events();
        EventId eventId = new EventId();
        events.setEventId(eventId);

        // Null user, family and triggering-game values are sent as empty strings. The user and
        // family ids come from mUser as last cached, and hasActiveSubscription further down
        // refreshes mUser afterwards.
        String userId = getUserId();
        if (userId == null) {
            userId = "";
        }
        eventId.setUserId(userId);
        eventId.setAndroidId(getAndroidId());
        String familyId = getFamilyId();
        if (familyId == null) {
            familyId = "";
        }
        eventId.setFamilyId(familyId);
        eventId.setSDKKey(getSDKKey());
        eventId.setCustomEvent("TIMEUSAGE");
        eventId.setInTrial(isInTrial());
        String triggeringGame = getTriggeringGame();
        if (triggeringGame == null) {
            triggeringGame = "";
        }
        eventId.setTriggeringGame(triggeringGame);
        eventId.setHasActiveSubscription(hasActiveSubscription());
        eventId.setEventType("TIMEUSAGE");
        eventId.setClientSdkVersion("2.4.0");
        // The timestamp is written in UTC ISO-8601 form with milliseconds and a literal Z, for
        // example 2000-01-01T00:00:00.000Z.
        eventId.setTimestamp(CommonNetworkBroker.getUTCTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        Metrics metrics = new Metrics();
        metrics.setDuration(timeDiff);
        eventId.setMetrics(metrics);

        endpointId.setEndpoint(endpoint);
        endpointId.setEvents(events);
        BatchItemContainer batchItemContainer = new BatchItemContainer(batchItem, "/events", Request.Method.POST);
        mConsumableEventQueue.add(batchItemContainer);

    }

    @Override
    public String getAppVersion() {
        return appVersionName;
    }

    @Override
    public String getTriggeringGame() {
        return packageId;
    }

    @Override
    public String getSDKKey() {
        return sdkKey;
    }

    @Override
    public String getUserId() {
        return mUser != null ? mUser.userId : null;
    }

    @Override
    public String getAndroidId() {
        // Reads the device's ANDROID_ID through the application's content resolver, so it needs
        // init to have run.
        return Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getFamilyId() {
        return mUser != null ? mUser.familyId : null;
    }

    public void fireGeneralFailure(String statusCode, String response) {
        Log.e(TAG, "GeneralFailure triggered");
        // Compared as a string because the status code reaches here already converted.
        if (statusCode.equals(Integer.toString(CommonNetworkBroker.ERROR_SESSION_TIMED_OUT))) {

        }
    }

    /**
     * Repeated calls while the timer already exists leave both the timer and mLastTimeStamp
     * unchanged. This keeps a second visibility event from restarting the measured interval.
     */
    public void appVisible() {
        appIsRunning = true;
        Log.d("DEBUG", " is set to running " + appIsRunning);
        if (tickTimer == null) {
            mLastTimeStamp = System.currentTimeMillis();
            // A daemon Timer thread, so it does not keep the process alive; handleTimeDiff
            // therefore runs off the calling thread.
            tickTimer = new Timer(true);
            tickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("DEBUG", "TIIIIICK:" + Thread.currentThread());
                    handleTimeDiff();
                }
            }, TICK_INTERVAL, TICK_INTERVAL);
        }
    }

    /**
     * Cancels the timer and records the partial interval since the last tick. For example, visible
     * at 0 with ticks at 30,000 and 60,000, then hidden at 75,000, gives usage entries of 30,000,
     * 30,000 and 15,000 ms.
     */
    public void appInvisible() {
        appIsRunning = false;
        Log.d("DEBUG", " is set to running " + appIsRunning);
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
            handleTimeDiff();
        }
    }

    /**
     * Synchronized because both the timer thread and the thread calling appInvisible call it, and
     * each reads and then rewrites mLastTimeStamp and the stored total.
     */
    private synchronized void handleTimeDiff() {
        long currentTimeMs = System.currentTimeMillis();
        final long timeDiff = currentTimeMs - mLastTimeStamp;
        mLastTimeStamp = currentTimeMs;

        // Adds the interval to a running total kept in persistence, so the total carries over
        // across process restarts.
        long accumulatedTime = GenericPersistenceManager.getInstance().getLong(ACCUMULATED_MS, 0L);
        accumulatedTime += timeDiff;
        GenericPersistenceManager.getInstance().putLong(ACCUMULATED_MS, accumulatedTime);

        registerUsage(timeDiff, new Callback() {
            @Override
            public void success(Object response) {
                Log.d(TAG, "Time usage sent: " + timeDiff);
                // The stored total is reset to zero only on a success callback.
                GenericPersistenceManager.getInstance().putLong(ACCUMULATED_MS, 0);

            }

            @Override
            public void failure(String response) {
                Log.e(TAG, "Could send time diff");
            }

        });

    }

    public void fireNetworkFailure() {
        Log.e(TAG, "NetworkFailure triggered");
    }

    public void fireServerFailure() {
        Log.e(TAG, "ServerFailure triggered");
    }

    public long getTrialPeriodDuration() {
        return mInGameTrialDuration;
    }

    public int getTrialDays() {
        // Integer division by one day in milliseconds (86,400,000) drops partial days. For
        // example, 302,400,000 ms, or three and a half days, gives 3.
        return (int) (mInGameTrialDuration / (24L * 3600L * 1000L));
    }

    public String getTrialLeftFormatted() {
        // The formatter receives true when no trial is currently running, whether it was never
        // activated or has expired.
        return getTrialPeriod().getTimeLeftFormatted(mApplication, !isInTrial());
    }

    public long getTrialTimeLeft() {
        return getTrialPeriod().getTrialTimeLeft();
    }
    public boolean inGameTrialAllowed() {
        // NO_GAME_TRIAL is the value that disables the in-game trial. Any other value, including
        // 0, allows it.
        return getInstance().getTrialPeriodDuration() != Sylatia.NO_GAME_TRIAL;
    }
    @Override
    public boolean hasActiveSubscription() {
        // Calling this refreshes the cached user as a side effect. It returns false when the
        // provider gives no user or when that user's access flag is false.
        mUser = FetchUserFromProvider.getUser(mApplication);
        return mUser != null && mUser.access;
    }

    public boolean isProjectActive() {
        return mIsActive;
    }

    @Override
    public boolean isInTrial() {
        // A trial counts only if it was activated and has not yet expired; an activated but
        // expired trial returns false.
        return getTrialPeriod().isTrialActivated() && !getTrialPeriod().hasExpired();
    }

    /**
     * Returns null until init has stored the application.
     */
    public Context getApplicationContext() {
        return mApplication;
    }
}
