package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One picture of the game's carousel: an image URL, or a drawable id as text.
 */
public class GameImage {

    /**
     * Text made only of digits is read as a drawable id by GameImageAdapter.
     */
    @SerializedName("url")
    private String url;

    public GameImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
