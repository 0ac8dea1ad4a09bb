package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The game's project on the backend; the SDK shows its purchase screen only while it is active.
 */
public class ProjectStatus {

    /**
     * A primitive, so it stays false when the JSON lacks is_active.
     */
    @SerializedName("is_active")
    private boolean isActive;

    public boolean getIsActive() {
        return isActive;
    }
}
