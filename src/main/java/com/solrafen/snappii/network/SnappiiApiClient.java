/*
 * Sends API requests over one shared OkHttp client and turns the replies into typed response
 * objects, either blocking or as an RxJava Single. getInstance lazily builds that one client. Its
 * constructor sets 90-second timeouts and wraps a Gson, with custom adapter factories, in an
 * ApiConverter. execute runs executeSync when subscribed. executeSync tags each call with a random
 * request id for logging, builds the OkHttp request through the converter, runs it and hands the
 * reply to parseResponse. Only status 200 is parsed as a result; other codes become errors built
 * by the converter.
 */
package com.solrafen.snappii.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.json.factories.ArrayListAdapterFactory;
import com.solrafen.snappii.json.factories.SnappiiApiAdapterFactory;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.ParseResponseException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.ApiResponse;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

public class SnappiiApiClient {
    private static SnappiiApiClient instance;

    private final OkHttpClient okHttpClient;
    private final ApiConverter apiConverter;


    public static SnappiiApiClient getInstance() {
        // The outer check skips locking once the client exists; the inner check stops two threads
        // that both saw null from each building a client.
        if (instance == null) {
            synchronized (SnappiiApiClient.class) {
                if (instance == null) {
                    instance = new SnappiiApiClient();
                }
            }
        }
        return instance;
    }

    private SnappiiApiClient() {
        this.okHttpClient = HttpClientFactory
                .createHttpClient()
                .newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();

        // Digits in the date pattern are literal text, so dates are written as seconds followed by
        // ".0000000" and a zone such as +0000, and parsing expects that same shape.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapterFactory(new ArrayListAdapterFactory())
                .registerTypeAdapterFactory(new SnappiiApiAdapterFactory())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
                .create();

        apiConverter = new ApiConverter(gson);
    }


    public <T extends ApiResponse> Single<T> execute(final ApiRequest<T> apiRequest) {
        // Deferring means nothing is sent until subscription, and each new subscriber sends the
        // request again on the thread that subscribed.
        return Single.defer(new Callable<Single<T>>() {
            @Override
            public Single<T> call() throws Exception {
                return Single.create(new Single.OnSubscribe<T>() {
                    @Override
                    public void call(SingleSubscriber<? super T> singleSubscriber) {
                        try {
                            T result = executeSync(apiRequest);
                            singleSubscriber.onSuccess(result);
                        } catch (Exception e) {
                            singleSubscriber.onError(e);
                        }
                    }
                });
            }
        });
    }


    public <T extends ApiResponse> T executeSync(ApiRequest<T> request) throws SnappiiClientException {
        String requestId = UUID.randomUUID().toString();

        Call call = createNewCall(request, requestId);
        try {
            Response response = call.execute();
            return parseResponse(request, response, requestId);
        } catch (SnappiiClientException e) {
            Timber.e(e, "<- " + requestId + "; execute error");
            throw e;
        } catch (Exception e) {
            Timber.e(e, "<- " + requestId + "; execute error");
            throw new NetworkException("Network exception", e, 0);
        }
    }

    private <T extends ApiResponse> T parseResponse(ApiRequest<T> request, Response response, String requestId) throws SnappiiClientException {
        ResponseBody responseBody = response.body();
        int statusCode = response.code();

        try {
            // Only exactly 200 counts as success; a 201 or 204 reply is handed to the error
            // handler along with its body text.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorResponseContent = responseBody.string();
                throw apiConverter.handleAPIError(errorResponseContent, statusCode);
            } else {
                return apiConverter.toResponse(responseBody, request, requestId);
            }
        } catch (SnappiiClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseResponseException(request.getResponseType().getName(), e.getMessage(), e);
        } finally {
            // Closing in finally frees the connection on both paths, so toResponse must finish
            // reading the body before it returns.
            responseBody.close();
        }
    }


    private Call createNewCall(ApiRequest request, String requestId) {
        Request okRequest = apiConverter.toRequest(request, requestId);
        return okHttpClient.newCall(okRequest);
    }
}
