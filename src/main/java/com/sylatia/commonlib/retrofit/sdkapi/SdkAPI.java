package com.sylatia.commonlib.retrofit.sdkapi;

import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The SDK backend's REST API below /v1/.
 */
public interface SdkAPI {

    /**
     * A relative path, so the base URL must end with /v1/, slash included.
     */
    @GET("sdk-credentials")
    Call<SdkCredentials> getSdkCredentials();
}
