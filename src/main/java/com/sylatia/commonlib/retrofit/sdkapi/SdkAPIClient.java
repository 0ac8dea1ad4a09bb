package com.sylatia.commonlib.retrofit.sdkapi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the SDK backend at the given base URL.
 */
public class SdkAPIClient {

    private final String baseUrl;

    public SdkAPIClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public SdkAPI getClient() {
        // Builds a new Retrofit instance on every call. Retrofit throws when the base URL's path
        // does not end with a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(SdkAPI.class);
    }
}
