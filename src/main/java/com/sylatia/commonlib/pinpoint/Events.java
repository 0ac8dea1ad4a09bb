package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

/**
 * The events of one batch item, keyed by event id.
 */
public class Events {

    /**
     * The literal key sdk-event is the event id, so there is one event per batch item.
     */
    @SerializedName("sdk-event")
    private EventId eventId;

    public void setEventId(EventId eventId) {
        this.eventId = eventId;
    }
}
