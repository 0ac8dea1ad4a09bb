/*
 * Holds one numeric metric, written by Gson as duration; 0 when never set.
 */
package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

public class Metrics {

    @SerializedName("duration")
    private long duration;

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
