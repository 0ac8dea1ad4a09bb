/*
 * Device fields of a Pinpoint endpoint, filled one by one through setters and written by Gson
 * under the PascalCase keys in the annotations. A field never set stays null, and Gson by default
 * leaves null fields out of the JSON, so the caller decides which keys are sent.
 */
package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

public class Demographic {

    @SerializedName("Make")
    private String make;

    @SerializedName("Model")
    private String model;

    @SerializedName("ModelVersion")
    private String modelVersion;

    /**
     * Taken as whatever string the caller passes; no format is checked here.
     */
    @SerializedName("Timezone")
    private String timezone;

    @SerializedName("Locale")
    private String locale;

    @SerializedName("AppVersion")
    private String appVersion;

    @SerializedName("Platform")
    private String platform;

    @SerializedName("PlatformVersion")
    private String platformVersion;

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Also stored as given, with no locale parsing or validation.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
}
