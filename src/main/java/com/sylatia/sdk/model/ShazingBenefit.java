package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One benefit of the subscription, with its icon (an image URL, or a drawable id as text).
 */
public class ShazingBenefit {

    @SerializedName("name")
    private String name;

    /**
     * The keys name and icon are the backend's, so the Java fields can be renamed freely.
     */
    @SerializedName("icon")
    private String icon;

    public ShazingBenefit(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }
}
