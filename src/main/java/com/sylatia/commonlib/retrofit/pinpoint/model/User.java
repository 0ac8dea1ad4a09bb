package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The user of an endpoint, as Pinpoint's EndpointUser.
 */
public class User {

    @SerializedName("UserId")
    public String userId;

    /**
     * Each attribute maps to a list of values, as in Pinpoint's EndpointUser.
     */
    @SerializedName("UserAttributes")
    public Map<String, List<String>> userAttributes;
}
