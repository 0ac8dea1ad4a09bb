/*
 * One entry of the request's Item list, built only to be written by Gson. The constructor takes
 * all twelve fields in declaration order, and there are no setters or getters, so everything sent
 * must be passed at construction; any null argument is left out of the JSON by Gson's default.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One endpoint of an UpdateEndpointsBatch request.
 */
public class EndpointBatchItem {

    @SerializedName("ChannelType")
    private ChannelType channelType;

    @SerializedName("Address")
    private String address;

    /**
     * A plain string whose format is up to the caller.
     */
    @SerializedName("EffectiveDate")
    private String effectiveDate;

    @SerializedName("OptOut")
    private OptOutType optOut;

    @SerializedName("EndpointStatus")
    private String endpointStatus;

    @SerializedName("Location")
    private Location location;

    @SerializedName("Demographic")
    private Demographic demographic;

    @SerializedName("RequestId")
    private String requestId;

    /**
     * Values are lists of strings, so one key can hold several values; the map is kept by
     * reference, not copied.
     */
    @SerializedName("Attributes")
    private Map<String, List<String>> attributes;

    /**
     * Metric values are strings here, unlike the pinpoint package's numeric duration.
     */
    @SerializedName("Metrics")
    private Map<String, String> metrics;

    @SerializedName("User")
    private User user;

    @SerializedName("Id")
    private String id;

    public EndpointBatchItem(ChannelType channelType, String address, String effectiveDate, OptOutType optOut,
                             String endpointStatus, Location location, Demographic demographic, String requestId,
                             Map<String, List<String>> attributes, Map<String, String> metrics, User user, String id) {
        // Most arguments are Strings, so values passed in the wrong position still compile; keep
        // the order in step with the field list.
        this.channelType = channelType;
        this.address = address;
        this.effectiveDate = effectiveDate;
        this.optOut = optOut;
        this.endpointStatus = endpointStatus;
        this.location = location;
        this.demographic = demographic;
        this.requestId = requestId;
        this.attributes = attributes;
        this.metrics = metrics;
        this.user = user;
        this.id = id;
    }
}
