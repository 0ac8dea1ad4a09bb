/*
 * Routes the app's HTTP traffic through one Volley request queue that runs on an OkHttp client
 * with a 30 MiB disk cache. There are two request paths. The first sends JSON calls to a REST
 * backend whose base URL comes from the persisted environment setting. The second sends AWS
 * Pinpoint calls signed with Signature Version 4. One shared broker is created by initInstance and
 * read through getInstance. Callers set the authorization token and SDK credentials on it before
 * the requests that read them. Both paths serialize the body with Gson, set a retry policy and
 * translate Volley errors into CallbackNetwork methods.
 */
package com.sylatia.commonlib;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.sylatia.commonlib.pinpoint.BatchItemContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonNetworkBroker {

    /**
     * Shared broker; it stays null until initInstance runs, so getInstance returns null before
     * that.
     */
    private static CommonNetworkBroker INSTANCE;

    private static final String URL = "https://api.multiscription.com/v1";
    private static final String TEST_URL = "https://api.test.multiscription.com/v1";

    /**
     * Stored under KEY_ENVIRONMENT and compared with contentEquals in getEnvironment.
     */
    public static final CharSequence ENV_PROD = "Production";
    public static final CharSequence ENV_TEST = "Test";

    private RequestQueue queue;
    /**
     * While non-null, sent verbatim as the Authorization header of every request built by send.
     * Setting it to null stops the header.
     */
    private String mAuthorization;
    /**
     * The secret keys the signing-key derivation, and the access id goes into the Credential
     * field. The security token, when non-null, adds an X-Amz-Security-Token header.
     */
    private String mSecretSDKKey;
    private String mAccessSDKId;
    private String mAmzSecurityToken;
    private static String TAG = "CommonNetworkBroker";

    private final String PINPOINT_SERVICE = "mobiletargeting";
    /**
     * Enters only the signed canonical-headers string; the Content-Type actually sent comes from
     * getHeaders and getBodyContentType.
     */
    private final String PINPOINT_CONTENT_TYPE = "application/x-amz-json-1.0,application/json; charset=UTF-8";
    private final String PINPOINT_METHOD_POST = "POST";
    private final String PINPOINT_METHOD_PUT = "PUT";

    private final Context context;

    /**
     * serializeNulls writes null fields as explicit JSON nulls instead of dropping them, for
     * bodies on both request paths.
     */
    private Gson gson = new GsonBuilder().serializeNulls().create();

    private OkHttpClient httpClient;

    /**
     * Status constant exposed for callers; nothing in this class reads it.
     */
    public static final int ERROR_SESSION_TIMED_OUT = 417;

    /**
     * The queue uses an OkHttp stack, so Volley traffic passes through the cache and the network
     * interceptor set up in initHttpClient. The context must be non-null because the cache
     * directory comes from it.
     */
    public CommonNetworkBroker(Context context){
        mAuthorization = null;
        this.context = context;
        queue = Volley.newRequestQueue(context, new CallbackNetwork.OkHttpStack(getHttpClient()));
    }

    /**
     * Only the first call creates the broker; later calls ignore their context and keep the first
     * one.
     */
    public static void initInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new CommonNetworkBroker(context);
        }
    }

    public static CommonNetworkBroker getInstance(){
        return INSTANCE;
    }

    /**
     * Each call builds a new client and overwrites the httpClient field, so every caller gets a
     * distinct client with its own interceptor and Cache object.
     */
    public OkHttpClient getHttpClient() {
        initHttpClient();
        return httpClient;
    }

    public void setAuthorization(String token) {
        mAuthorization = token;
    }

    private void initHttpClient(){
        httpClient = new OkHttpClient();

        addNetworkInterceptors();

        // A failure while creating the cache is printed and swallowed, so the client still works,
        // just without a disk cache.
        try {
            int cacheSize = 30 * 1024 * 1024; // 30 MiB
            Cache cache = new Cache(context.getCacheDir(), cacheSize);
            httpClient.setCache(cache);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Of the two connect-timeout calls, the later one takes effect: connect and read both end
        // up at 30 seconds.
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        httpClient.setReadTimeout(30, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
    }

    private void addNetworkInterceptors(){
        httpClient.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());

                String mimeType = response.header("Content-Type");

                // The match is exact, so a value such as "application/octet-stream; charset=x" is
                // not rewritten. Matching responses get max-age=2592000 (30 × 86400 s = 30 days),
                // overriding the server's caching header. As a network interceptor, it changes the
                // response before the OkHttp cache stores it.
                if (mimeType != null && mimeType.equals("application/octet-stream")) {
                    response = response.newBuilder()
                            .header("Cache-Control", "max-age=2592000")
                            .build();
                }
                return response;
            }
        });
    }

    /**
     * CUSTOM or null writes nothing, so the stored value stays as it was.
     */
    public void setEnvironment(Environment env) {
        if (env == Environment.PRODUCTION) {
            GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, ENV_PROD.toString());
        } else if (env == Environment.TEST) {
            GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, ENV_TEST.toString());
        }
    }

    /**
     * A missing key defaults to Production. Any stored text other than the two constants yields
     * CUSTOM.
     */
    public Environment getEnvironment() {
        String env = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, ENV_PROD.toString());

        if (env.contentEquals(ENV_PROD)) {
            return Environment.PRODUCTION;
        }

        if (env.contentEquals(ENV_TEST)) {
            return Environment.TEST;
        }

        return Environment.CUSTOM;
    }

    private String getEnvironmentUrl() {
        Environment env = getEnvironment();

        if (env == Environment.PRODUCTION) {
            return URL;
        } else if (env == Environment.TEST) {
            return TEST_URL;
        }

        // CUSTOM, and anything else not matched above, also uses the production URL.
        return URL;
    }

    /**
     * Every environment other than PRODUCTION, CUSTOM included, gets the test app id.
     */
    private String getPinpointAppId() {
        Environment env = getEnvironment();

        if (env == Environment.PRODUCTION) {
             return "YOUR_PINPOINT_PRODUCTION_APP_ID";
        } else {
            return "YOUR_PINPOINT_TEST_APP_ID";
        }
    }

    /**
     * type is a Volley Request.Method constant. A null baseUrl selects the environment URL, and
     * path is appended with no separator, so it needs its own leading slash. For example, path
     * "/users" in TEST gives TEST_URL + "/users". A null object sends an empty body.
     */
    public void send(final int type, final String baseUrl, final Integer maxRetries, final String path, final Object object, final CallbackNetwork callback) {
        final String requestString = object != null ? gson.toJson(object) : null;

        final String url = (baseUrl == null ? getEnvironmentUrl() : baseUrl) +
                path;

        Log.d(TAG, "Calling " + url + " with:" + requestString);

        StringRequest request = new StringRequest(type, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    Log.v(TAG, "Response (" + url +"): " + response);
                    callback.success(response);
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Service broker error response (" + url + "): " + error);
                    error.printStackTrace();

                    // Branches are checked in order. ClientError is a ServerError subclass in
                    // Volley, so 4xx client errors are kept out of serverFailure and reach
                    // failure. NoConnectionError is a NetworkError, so both map to networkFailure.
                    if (error instanceof AuthFailureError) {
                        logErrorResponse("AuthError:", error);

                        callback.authFailure();
                    } else if (error instanceof ServerError && !(error instanceof ClientError)) {
                        logErrorResponse("ServerError", error);

                        callback.serverFailure();
                    } else if (error instanceof NetworkError || error instanceof TimeoutError || error instanceof NoConnectionError) {
                        logErrorResponse("ServerError:", error);

                        callback.networkFailure();
                    } else {
                        logErrorResponse("Unknown network error", error);

                        // When no response arrived, the status is 0 and the body text is empty.
                        callback.failure(error.networkResponse == null ? 0 : error.networkResponse.statusCode,
                                new String(error.networkResponse == null ? "".getBytes() : error.networkResponse.data));
                    }
                }
            })
            {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Encoded with the platform default charset. The body is sent even on GET and
                    // DELETE whenever an object was given.
                    return (requestString == null ? "" : requestString).getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=" + getParamsEncoding();
                }

                @Override
                protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                    // No parsed response is produced when the response or its headers are missing.
                    if (response == null || response.headers == null) {
                        return null;
                    }

                    // Prefer the Location header when present
                    String location = response.headers.get("Location");
                    // A Location header takes priority, so success receives for example the URL of
                    // a created resource rather than the body. Otherwise the body is decoded with
                    // the default charset.
                    if (location == null) { //if no location provided then we will return the response
                        location = new String(response.data);
                    }

                    return com.android.volley.Response.success(location, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley builds these when it prepares the request rather than when send is
                    // called, so mAuthorization is read at that later point.
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("Accept-Encoding", "gzip, deflate");

                    if (mAuthorization != null) {
                        params.put("Authorization", mAuthorization);
                    }

                    return params;
                }
            };

        // GET waits 30000 ms per attempt and retries DEFAULT_MAX_RETRIES times unless maxRetries
        // overrides it. Other methods get a 0 initial timeout and no retries by default, so a POST
        // is not resent unless a count is passed. sendPostInfiniteRetries passes Integer.MAX_VALUE
        // here.
        if (type == Request.Method.GET) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    maxRetries != null ? maxRetries : DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(0, maxRetries != null ? maxRetries : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        queue.add(request);
    }

    /**
     * Appends the status and body only when a response exists; otherwise only the message is
     * logged.
     */
    private void logErrorResponse(String message, VolleyError error) {
        Log.e(TAG, message + " " +
                ((error != null && error.networkResponse != null) ?
                        error.networkResponse.statusCode + " " + new String(error.networkResponse.data) :
                        ""));
    }

    /**
     * customUrl replaces the environment base URL, and path is still appended to it.
     */
    public void sendCustomUrlPost(final String path, final String customUrl, final Object object, final CallbackNetwork callback) {
        send(Request.Method.POST, customUrl, null, path, object, callback);
    }

    public void sendPost(final String path, final Object object, final CallbackNetwork callback) {
        send(Request.Method.POST, null, null, path, object, callback);
    }

    public void sendPostInfiniteRetries(final String path, final Object object, final CallbackNetwork callback) {
        send(Request.Method.POST, null, Integer.MAX_VALUE, path, object, callback);
    }

    /**
     * A non-null object still becomes a JSON body on this GET.
     */
    public void sendGet(final String path, final Object object, final CallbackNetwork callback) {
        send(Request.Method.GET, null, null, path, object, callback);
    }

    public void sendPut(final String path, final Object object, final CallbackNetwork callback) {
        send(Request.Method.PUT, null, null, path, object, callback);
    }

    public void sendDelete(final String path, final Object object, final CallbackNetwork callback) {
        send(Request.Method.DELETE, null, null, path, object, callback);
    }

    /**
     * Data is hashed as UTF-8. This throws when the algorithm is unavailable or the key is
     * unusable; SecretKeySpec rejects an empty key array with IllegalArgumentException.
     */
    static byte[] HmacSHA256(String data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Derives the SigV4 signing key by chaining HMACs. "AWS4" plus the secret keys the date stamp;
     * each result then keys the next input: the region, the service, and finally the literal
     * aws4_request.
     */
    static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) throws Exception {
        byte[] kDate = HmacSHA256(dateStamp, ("AWS4" + key).getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        byte[] kSigning = HmacSHA256("aws4_request", kService);
        return kSigning;
    }

    /**
     * Returns lowercase hex of SHA-256 over the UTF-8 bytes. Any exception is printed and gives
     * null; a null input, for example, throws NullPointerException and is caught here.
     */
    private static String getSHA256Hash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash); // make it printable
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For 0xA3, v = 163, 163 >>> 4
     * = 10 gives 'a' and 163 & 0x0F = 3 gives '3'. The & 0xFF mask maps negative bytes into 0..255
     * before the lookup.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A new SimpleDateFormat is created per call because that class is not thread-safe. Each call
     * reads the clock on its own, so two calls can fall on either side of a second boundary.
     */
    public static String getUTCTimestamp(String format) {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("utc"));
        return sdf.format(d);
    }

    public void sendPinpointPost(final BatchItemContainer container, final CallbackNetwork callback) {
        final String CANONICAL_PATH_PREFIX = "/v1/apps/";
        String CANONICAL_PATH_SUFFIX = container.getEndPoint();

        // The container's endpoint is appended directly after the app id, so it must begin with
        // '/'. This path is both the URL path and the canonical URI that gets signed.
        final String path = CANONICAL_PATH_PREFIX + getPinpointAppId() + CANONICAL_PATH_SUFFIX;

        final String endpoint = "https://pinpoint.eu-central-1.amazonaws.com" + path;

        final String requestString = (container != null) ? gson.toJson(container) : null;

        String region = "eu-central-1";
        String host = "pinpoint.eu-central-1.amazonaws.com";

        // amzDate is the basic-format timestamp that is both sent as X-Amz-Date and signed;
        // dateStamp is its day part, used in the credential scope and key derivation.
        String amzDate = getUTCTimestamp("yyyyMMdd'T'HHmmss'Z'");
        String dateStamp = getUTCTimestamp("yyyyMMdd");
        String canonicalURI = path;
        String canonicalQuerystring = "";
        // Header names are lowercase, sorted, and each line ends in a newline to match
        // signedHeaders. The extra "\n" added when the canonical request is assembled therefore
        // leaves the blank line that SigV4 expects.
        String canonicalHeaders = "content-type" + ":" + PINPOINT_CONTENT_TYPE + "\n" + "host" + ":" + host + "\n" + "x-amz-date" + ":" + amzDate + "\n";
        String signedHeaders = "content-type;host;x-amz-date";
        String payloadHash = getSHA256Hash(requestString);

        // The text is POST only when the container type is Request.Method.POST; any other type is
        // signed as PUT. The request itself is still sent with container.getType().
        String canonicalRequest = ((container.getType() == Request.Method.POST) ? PINPOINT_METHOD_POST : PINPOINT_METHOD_PUT) + "\n" + canonicalURI + "\n" + canonicalQuerystring + "\n" + canonicalHeaders + "\n" + signedHeaders + "\n" + payloadHash;

        String algorithm = "AWS4-HMAC-SHA256";
        String credentialScope = dateStamp + "/" + region + "/" + PINPOINT_SERVICE + "/aws4_request";
        String stringToSign = algorithm + "\n" + amzDate + "\n" + credentialScope + "\n" +  getSHA256Hash(canonicalRequest);

        // If key derivation or signing throws, the exception is printed and swallowed. signature
        // then stays null and is concatenated into the header as the text "null".
        byte[] signingKey = {};
        try {
            signingKey = getSignatureKey(mSecretSDKKey, dateStamp, region, PINPOINT_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String signature = null;
        try {
            signature = bytesToHex(HmacSHA256(stringToSign, signingKey));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String authorizationHeader = algorithm + " Credential=" + mAccessSDKId + "/" + credentialScope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;

        Log.d(getClass().getName(), "Calling pinpoint " + endpoint + " with:" + requestString);

        StringRequest request = new StringRequest(container.getType(), endpoint,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "pinpoint success");
                        callback.success(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "pinpoint error response: " + error);
                        Log.e(CommonNetworkBroker.class.getName(), error.toString());
                        error.printStackTrace();

                        // Only a ServerError with status >= 500 maps to serverFailure. There is no
                        // auth branch here, so 401/403 and 4xx ClientErrors fall to failure with
                        // their status and body.
                        if (error instanceof ServerError && ((ServerError) error).networkResponse.statusCode >= 500) {
                            callback.serverFailure();
                        } else if (error instanceof NetworkError || error instanceof TimeoutError || error instanceof NoConnectionError) {
                            callback.networkFailure();
                        } else {
                            callback.failure(error.networkResponse == null ? 0 : error.networkResponse.statusCode,
                                    new String(error.networkResponse == null ? "".getBytes() : error.networkResponse.data));
                        }
                    }
                })
        {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return (requestString == null ? "" : requestString).getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=" + getParamsEncoding();
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Prefer the Location header when present
                String location = response.headers.get("Location");
                if (location == null) { //if no location provided then we will return the response
                    location = new String(response.data);
                }

                return com.android.volley.Response.success(location, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // X-Amz-Date and Authorization were computed before queueing. The security token
                // field is read when Volley builds these headers.
                Map<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/x-amz-json-1.0");
                params.put("X-Amz-Date", amzDate);
                params.put("Authorization", authorizationHeader);
                if (mAmzSecurityToken != null) {
                    params.put("X-Amz-Security-Token", mAmzSecurityToken);
                }

                return params;
            }
        };

        // A 0 initial timeout and 0 retries, so a signed request is never resent automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    /**
     * Read when sendPinpointPost derives the signing key, so a change affects only requests signed
     * afterwards.
     */
    public void setSDKSecret(String secret) {
        mSecretSDKKey = secret;
    }

    /**
     * Placed in the Credential field of the Authorization header when a Pinpoint request is
     * signed.
     */
    public void setSDKAccessKey(String accessKey) {
        mAccessSDKId = accessKey;
    }

    /**
     * Read when a Pinpoint request's headers are built; null omits the header.
     */
    public void setAmzSecurityToken( String token) {
        mAmzSecurityToken = token;
    }
}
