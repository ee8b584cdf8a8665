package com.miveto.momo.core.network;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the process, so every call shares its connections and threads.
 */
public class OkHttpClientInstance {

    private static OkHttpClient instance;

    public static synchronized OkHttpClient getInstance() {
        if (instance == null) {
            instance = new OkHttpClient();
        }
        return instance;
    }
}
