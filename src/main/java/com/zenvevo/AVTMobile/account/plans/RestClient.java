/*
 * Builds the Retrofit instance the account plans calls go through, turning JSON answers into
 * objects with Gson.
 */
package com.zenvevo.AVTMobile.account.plans;

import com.zenvevo.AVTMobile.BuildConfig;
import com.zenvevo.AVTMobile.utils.ServerUrl;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit on the account server (BuildConfig.BASE_URL) with Gson, for RetrofitCalls.
 */
public class RestClient {

    /**
     * Each call builds a new Retrofit; nothing is cached between calls.
     */
    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(ServerUrl.of(BuildConfig.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
