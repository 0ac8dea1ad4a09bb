/*
 * Gson writes this object under a batch item's sdk-endpoint key; its two setters fill the nested
 * Endpoint and Events keys.
 */
package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

/**
 * The endpoint and the events sent for it.
 */
public class EndpointId {

    @SerializedName("Endpoint")
    private Endpoint endpoint;

    @SerializedName("Events")
    private Events events;

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setEvents(Events events) {
        this.events = events;
    }
}
