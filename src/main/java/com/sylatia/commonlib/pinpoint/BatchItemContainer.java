package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

/**
 * A Pinpoint PutEvents body, with the path below the app it goes to and the Volley method
 * (1 is POST). Only the batch item is serialized.
 */
public class BatchItemContainer {

    @SerializedName("BatchItem")
    private BatchItem batchItem;

    /**
     * transient keeps endPoint and type out of the JSON body. They only route the request.
     */
    private transient String endPoint;

    private transient int type;

    public BatchItemContainer(BatchItem batchItem, String endPoint, int type) {
        this.batchItem = batchItem;
        this.endPoint = endPoint;
        this.type = type;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public int getType() {
        return type;
    }
}
