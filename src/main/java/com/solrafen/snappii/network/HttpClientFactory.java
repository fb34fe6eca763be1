package com.solrafen.snappii.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientFactory {
    private static OkHttpClient client;

    /**
     * @return a client sharing one connection pool and dispatcher; callers adjust it with newBuilder()
     */
    public static synchronized OkHttpClient createHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
