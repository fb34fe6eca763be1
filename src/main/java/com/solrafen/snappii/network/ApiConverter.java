/*
 * Builds an OkHttp POST for an API request and parses the text of the answer into the request's
 * response type with Gson. The request's parameters become either plain form fields or one
 * encrypted "request" field holding the whole encoded query. Each call is tagged with a request id
 * sent as a header and written to the log.
 */
package com.solrafen.snappii.network;

import android.net.Uri;

import com.google.gson.Gson;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.responses.ApiResponse;
import com.solrafen.snappii.utils.Encryptor;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Converts API requests to processor calls (the query encrypted into one "request" field when the request
 * says so) and processor answers to response objects.
 */
class ApiConverter {
    private final Gson gson;

    ApiConverter(Gson gson) {
        this.gson = gson;
    }

    /**
     * Parameters with null values are left out of both the query and the form; values are sent as
     * their toString, so {id=5, name=null} gives the query "id=5".
     */
    Request toRequest(ApiRequest request, String requestId) {
        Uri.Builder query = new Uri.Builder();
        Map<String, Object> params = request.getParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                query.appendQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        // Built from Uri.Builder, so keys and values are percent-encoded, and pairs follow the
        // map's iteration order.
        String encodedQuery = query.build().getEncodedQuery();

        FormBody.Builder body = new FormBody.Builder();
        // Encrypted requests carry only the field named request, holding Encryptor.Encrypt applied
        // to the encoded query; no other parameter is sent on its own.
        if (request.isEncrypted()) {
            body.add("request", Encryptor.Encrypt(encodedQuery));
        } else {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    body.add(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        // Logs only the parameter names, not their values.
        Timber.i("-> :" + requestId + ":" + params.keySet());
        return new Request.Builder()
                .url(request.getApiEndpoint())
                .addHeader("X-Request-Id", requestId)
                .post(body.build())
                .build();
    }

    <T extends ApiResponse> T toResponse(ResponseBody responseBody, ApiRequest<T> request, String requestId)
            throws IOException {
        // The handler is set up from the request's own compression and encryption flags, so both
        // sides of a call agree on whether the body must be decompressed.
        ApiResponseHandler handler = new ApiResponseHandler.Builder()
                .useCompression(request.isCompressed())
                .useEncryption(request.isEncrypted())
                .build();
        String text = handler.handleToString(responseBody.byteStream());
        Timber.i("<- :" + requestId + " result received");
        // Parsed into the type the request declares, so the request decides which response class
        // comes back.
        return gson.fromJson(text, request.getResponseType());
    }

    /**
     * Delegates building the exception from the error body and HTTP status code to
     * SnappiiApiExceptionHelper.
     */
    SnappiiApiException handleAPIError(String errorResponseContent, int statusCode) {
        return SnappiiApiExceptionHelper.fromResponse(errorResponseContent, statusCode);
    }
}
