/*
 * Wraps the list that Gson writes as the Item array of the request; the list is kept by reference.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of Pinpoint's UpdateEndpointsBatch.
 */
public class EndpointBatchRequest {

    @SerializedName("Item")
    private List<EndpointBatchItem> item;

    public EndpointBatchRequest(List<EndpointBatchItem> item) {
        this.item = item;
    }
}
