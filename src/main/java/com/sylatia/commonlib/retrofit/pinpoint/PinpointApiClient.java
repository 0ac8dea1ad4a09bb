/*
 * Signs Pinpoint REST calls with AWS Signature Version 4 and exposes them as a Retrofit
 * PinpointAPI. On every request, the interceptor built by getClient stamps a UTC time. It then
 * asks getAuthorizationHeader for a signature over the method, the path, a fixed header set and
 * the SHA-256 body hash, using a key chained through HmacSHA256 by getSignatureKey. The
 * credentials given to the constructor are read on each request, so they must be set before calls
 * go out.
 */
package com.sylatia.commonlib.retrofit.pinpoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PinpointApiClient {

    private String baseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/YOUR_TEST_PINPOINT_APP_ID/";
    private SdkCredentials sdkCredentials;
    private PinpointAPI pinpointAPI;

    public PinpointApiClient() {
        this.init();
    }

    public PinpointApiClient(SdkCredentials sdkCredentials, String baseUrl) {
        this.sdkCredentials = sdkCredentials;
        this.baseUrl = baseUrl;
        this.init();
    }

    /**
     * Builds a new Gson, OkHttp client and Retrofit instance on each call and caches the proxy in
     * pinpointAPI, so repeated calls create separate HTTP clients.
     */
    public PinpointAPI getClient() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Interceptors run in the order added, so the logger records each request before the
        // signing interceptor adds its headers.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(chain -> {
                    // One timestamp feeds both the x-amz-date header and the string to sign, since
                    // a Signature Version 4 signature only verifies when the two match.
                    String timeStamp = this.getUTCTimestamp("yyyyMMdd'T'HHmmss'Z'");
                    Request signedRequest = chain.request().newBuilder()
                            .addHeader("host", chain.request().url().host())
                            .addHeader("x-amz-date", timeStamp)
                            .addHeader("X-Amz-Security-Token", sdkCredentials.session_token)
                            .addHeader("Authorization", getAuthorizationHeader(chain.request(), sdkCredentials, timeStamp))
                        .build();
                    return chain.proceed(signedRequest);
                })
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        this.pinpointAPI = retrofit.create(PinpointAPI.class);
        return pinpointAPI;
    }

    private void init() {
    }

    private String getAuthorizationHeader(Request request, SdkCredentials sdkCredentials, String xAmzDate) {
        String dateStamp = getUTCTimestamp("yyyyMMdd");

        String algorithm = "AWS4-HMAC-SHA256";
        String region = "eu-central-1";
        String service = "mobiletargeting";
        String credentialScope = dateStamp + "/" + region + "/" + service + "/aws4_request";

        String canonicalUri = request.url().toString();
        canonicalUri = canonicalUri.replace("https://", "");
        canonicalUri = canonicalUri.replace("http://", "");
        canonicalUri = canonicalUri.replace(request.url().host(), "");
        String canonicalQuerystring = "";
        // Header names are lowercase and sorted, each line ends with a newline, and they match
        // signedHeaders below; the content-type value is fixed here, so the signature only matches
        // requests sent with exactly that type.
        String canonicalHeaders = "content-type:" + "application/json; charset=UTF-8" + "\n" + "host:" + request.url().host() + "\n" + "x-amz-date:" + xAmzDate + "\n";
        String signedHeaders = "content-type;host;x-amz-date";

        // The body is written into a buffer just to hash it; a null body is hashed as the empty
        // string.
        String requestBody = bodyToString(request.body());
        String payloadHash = getSHA256Hash("" + requestBody);

        String canonicalRequest = request.method() + "\n"
                + canonicalUri + "\n"
                + canonicalQuerystring + "\n"
                + canonicalHeaders + "\n"
                + signedHeaders + "\n"
                + payloadHash;

        String stringToSign = algorithm + "\n"
                + xAmzDate + "\n"
                + credentialScope + "\n"
                + getSHA256Hash(canonicalRequest);

        byte[] signingKey = new byte[0];
        try {
            signingKey = getSignatureKey(sdkCredentials.secret_key, dateStamp, region, service);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String signature = null;
        try {
            signature = bytesToHex(HmacSHA256(stringToSign, signingKey));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return algorithm
                + " Credential=" + sdkCredentials.access_key_id + "/" + credentialScope
                + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + (signature);
    }

    static byte[] HmacSHA256(String data, byte[] key) throws Exception {
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Chains four HMACs, each output keying the next: the secret prefixed with AWS4 keys the date
     * stamp, then the region, the service and the literal aws4_request, so the derived key changes
     * with each UTC day.
     */
    static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) throws Exception {
        byte[] kDate = HmacSHA256(dateStamp, ("AWS4" + key).getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        byte[] kSigning = HmacSHA256("aws4_request", kService);
        return kSigning;
    }

    /**
     * Returns the lowercase hex SHA-256 digest, always 64 characters, or null if the digest cannot
     * be created.
     */
    private static String getSHA256Hash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return null;
        }
    }

    private final static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; & 0xFF undoes sign extension,
     * so byte -1 gives v = 255, 255 >>> 4 = 15 and 255 & 0x0F = 15, written "ff", and byte 10
     * gives "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private String bodyToString(final RequestBody body){
        try {
            final Buffer buffer = new Buffer();
            if(body != null)
                body.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * A new formatter per call means no SimpleDateFormat is shared between concurrent requests;
     * TimeZone.getTimeZone falls back to GMT for unrecognized IDs, so the offset is zero either
     * way.
     */
    private String getUTCTimestamp(final String format) {
        Date date = new Date();
        SimpleDateFormat utcFormat = new SimpleDateFormat(format);
        utcFormat.setTimeZone(TimeZone.getTimeZone("utc"));
        return utcFormat.format(date);
    }

}
