/*
 * Retrofit interface whose one call PUTs an EndpointBatchRequest body to endpoints, relative to
 * the client's base URL, and returns the raw response body.
 */
package com.sylatia.commonlib.retrofit.pinpoint;

import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchRequest;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

/**
 * Pinpoint's REST API below /v1/apps/{app}/.
 */
public interface PinpointAPI {

    @PUT("endpoints")
    Call<ResponseBody> updateEndpoint(@Body EndpointBatchRequest endpointBatchRequest);
}
