package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The subscription's price for the player's language, as the backend formats it.
 */
public class ShazingPrice {

    /**
     * Kept as text already formatted by the backend. Null when the key is missing.
     */
    @SerializedName("price")
    private String price;

    public String getPrice() {
        return price;
    }
}
