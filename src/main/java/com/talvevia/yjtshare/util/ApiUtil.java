/*
 * Builds Retrofit ApiService clients on top of OkHttp with a disk cache. It also holds two static
 * values that UpdateUtil uses: it reads the base URL and sets the flag once a version check
 * finishes.
 */
package com.talvevia.yjtshare.util;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiUtil {

    public static String ApiUrl = "";
    public static boolean IsVersionChecked = false;

    public static OkHttpClient.Builder getOkHttpClient(Context context) {
        File httpCacheDirectory = new File(context.getCacheDir(), "HttpCache");
        Cache cache = new Cache(httpCacheDirectory, 100 * 1024 * 1024);
        // Returns the builder rather than a client so callers can add settings before build();
        // reads may take up to 300 seconds.
        return new OkHttpClient()
                .newBuilder()
                .cache(cache)
                .retryOnConnectionFailure(true)
                .connectTimeout(10l, TimeUnit.SECONDS)
                .readTimeout(300l, TimeUnit.SECONDS);
    }

    /**
     * Every call builds a new client and Cache object over the same HttpCache directory.
     */
    public static ApiService getLoginApiServices(Context context, String apiUrl) {

        return new Retrofit
                .Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context).build())
                .baseUrl(apiUrl)
                .build()
                .create(ApiService.class);
    }
}
