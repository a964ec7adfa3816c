package com.rendario.naki.web;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

/**
 * The one Retrofit client of the app. Callbacks run on the main thread.
 */
public class RetrofitClient {

    /**
     * The server's base URL, set by the system property "naki.server"; by default the stand-in
     * server on this machine.
     */
    public static final String BASE_URL = System.getProperty("naki.server", "http://localhost:8080/");

    private static RetrofitClient instance;
    private final Api api;

    private RetrofitClient() {
        Handler main = new Handler(Looper.getMainLooper());
        // Retrofit rejects a base URL that does not end in "/", so a naki.server value without one
        // fails here.
        api = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .callbackExecutor(main::post)
                .build()
                .create(Api.class);
    }

    /**
     * synchronized so two threads cannot build two clients. BASE_URL is static final, so it is
     * read once and later changes to naki.server are ignored.
     */
    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public Api getApi() {
        return api;
    }
}
