/*
 * Public fields set directly by the caller; Gson writes each non-null one under its key. Unlike
 * the pinpoint package's setter-based Demographic, there is no ModelVersion or Timezone.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device of an endpoint, as Pinpoint's EndpointDemographic.
 */
public class Demographic {

    @SerializedName("AppVersion")
    public String appVersion;

    @SerializedName("Locale")
    public String locale;

    @SerializedName("Make")
    public String make;

    @SerializedName("Model")
    public String model;

    @SerializedName("Platform")
    public String platform;

    @SerializedName("PlatformVersion")
    public String platformVersion;
}
