package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where an endpoint is, as Pinpoint's EndpointLocation.
 */
public class Location {

    /**
     * Set directly. Leave a field null to omit it under Gson's default settings.
     */
    @SerializedName("City")
    public String city;

    @SerializedName("Country")
    public String country;
}
