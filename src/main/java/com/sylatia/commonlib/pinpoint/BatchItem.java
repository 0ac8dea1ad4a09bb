package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

/**
 * The batch of one endpoint, keyed by the endpoint's id.
 */
public class BatchItem {

    /**
     * Gson writes this under the literal key sdk-endpoint, the endpoint's id in the request.
     */
    @SerializedName("sdk-endpoint")
    private EndpointId endpointId;

    public void setEndpointId(EndpointId endpointId) {
        this.endpointId = endpointId;
    }
}
