package com.sylatia.commonlib.retrofit.sdkapi.model;

/**
 * Temporary credentials for signing Pinpoint requests; expiry is an ISO-8601 instant.
 */
public class SdkCredentials {
    public String id;
    /**
     * Field names are the JSON keys themselves, since no SerializedName maps them.
     */
    public String access_key_id;
    public String secret_key;
    public String session_token;
    public String expiry;
}
