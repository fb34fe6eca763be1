/*
 * Sends a blocking HTTP POST built from a RequestParams map and turns the outcome into a
 * SyncCallResult. execute builds the body with makeRequestBody and runs the call on the given
 * OkHttpClient. It then routes to processSuccess, processError or processException, and each of
 * these replaces the callResult field that execute returns. The body is a URL-encoded form unless
 * a parameter is a File or InputStream, in which case it becomes multipart form data. callResult
 * is instance state that each execute overwrites, so calls on one instance share it.
 */
package com.solrafen.snappii.network;

import android.webkit.MimeTypeMap;

import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PostRequest {
    /**
     * Content type sent for InputStream parts, which have no file name to take a type from.
     */
    private static final MediaType BINARY_DATA_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Sent as the X-Request-Id header of the POST.
     */
    private final String requestId;
    private final OkHttpClient client;

    private final String uri;
    private final RequestParams params;
    /**
     * Turns a successful response stream into the string stored as the valid response.
     */
    private ApiResponseHandler responseHandler;

    /**
     * Holds the outcome of the latest execute; each path through execute sets it before returning.
     */
    private SyncCallResult callResult = null;


    @Deprecated
    public PostRequest(OkHttpClient client, String requestId, String uri, RequestParams params, ApiResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        this.requestId = requestId;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    /**
     * The result is never null after a call. HTTP failures carry the server error parsed from the
     * body. Failures in transport or in the response handler carry status 0 and the text "Network
     * error".
     */
    protected SyncCallResult execute() {
        RequestBody requestBody = makeRequestBody();

        Request request = new Request.Builder()
                .post(requestBody)
                .addHeader("X-Request-Id", requestId)
                .url(uri)
                .build();

        Timber.d(request.toString());

        try {
            Response response = client.newCall(request).execute();
            int statusCode = response.code();
            // try-with-resources closes the body, and so frees the connection, whichever branch
            // runs.
            try (ResponseBody responseBody = response.body()) {
                if (!response.isSuccessful()) {
                    // The error body is read fully as text so it can be parsed into a Snappii
                    // error.
                    String responseText = responseBody.string();
                    processError(statusCode, responseText);
                } else {
                    String responseString = responseHandler.handleToString(responseBody.byteStream());

                    processSuccess(statusCode, responseString);
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the response handler after a status was already
            // received, is reported with status code 0.
            processException(0, "Network error", e);
        }

        return callResult;
    }




    private void processSuccess(int statusCode, String validResponse) {
        try {
            callResult = new SyncCallResult();
            callResult.validResponse = validResponse;
        } catch (Exception e) {
            callResult = new SyncCallResult();
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "Unknown error";
            callResult.exception = new NetworkException(message, statusCode);
        }
    }

    /**
     * If parsing the error text throws, this falls back to processException, which keeps the HTTP
     * status and the raw text.
     */
    private void processError(int statusCode, String responseText) {
        try {
            SnappiiApiException snappiiApiException = SnappiiApiExceptionHelper.fromResponse(responseText, statusCode);

            callResult = new SyncCallResult();
            callResult.errorCode = snappiiApiException.getSnappiiCode();
            callResult.errorMessage = snappiiApiException.getMessage();
            callResult.exception = snappiiApiException;
        } catch (Exception e) {
            processException(statusCode, responseText, e);
        }
    }

    /**
     * Here errorCode is the HTTP status, or 0 for failures outside a response. processError
     * instead stores the Snappii code taken from the body.
     */
    private void processException(int statusCode, String responseText, Exception e) {
        NetworkException parseResponseException = new NetworkException(responseText, e, statusCode);
        callResult = new SyncCallResult();
        callResult.errorCode = statusCode;
        callResult.errorMessage = responseText;
        callResult.exception = parseResponseException;
    }


    /**
     * Looks up the extension's type in the platform MIME map, e.g. "photo.jpg" gives image/jpeg.
     * Returns null when the map has no entry.
     */
    static String getMimeType(String path) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Falls back to application/octet-stream when the name gives no known type, e.g. a file named
     * "data" with no extension.
     */
    private String getContentTypeFromFile(File file) {
        String contentType = getMimeType(file.getName());

        if (StringUtils.isBlank(contentType)) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * Entries with a blank name or a null value are skipped and logged. Each plain value goes into
     * both builders so that either one can be returned. Example: {cmd: login, avatar: File} gives
     * a multipart body with a cmd part, an avatar file part and a second avatar text part.
     */
    private RequestBody makeRequestBody() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean hasFiles = false;
        Map<String, Object> params = this.params.getParams();
        for (String name : params.keySet()) {
            Object val = params.get(name);
            if (StringUtils.isNotBlank(name) && val != null) {
                if (val instanceof File) {
                    File file = (File) val;
                    MediaType contentType = MediaType.parse(getContentTypeFromFile(file));
                    multiBuilder.addFormDataPart(name, file.getName(), RequestBody.create(contentType, file));
                    // Adds a second text part under the same name, whose value is the name itself.
                    multiBuilder.addFormDataPart(name, name);
                    hasFiles = true;
                } else if (val instanceof InputStream) {
                    InputStream inputStream = (InputStream) val;
                    RequestBody requestBody = new PostRequest.InputStreamRequestBody(inputStream);
                    // The parameter name also serves as the part's file name.
                    multiBuilder.addFormDataPart(name, name, requestBody);
                    hasFiles = true;
                } else {
                    multiBuilder.addFormDataPart(name, val.toString());
                    formBuilder.add(name, val.toString());
                }
            } else {
                Timber.e("NULL in key name: " + this.params.toString());
            }
        }

        return hasFiles ? multiBuilder.build() : formBuilder.build();
    }

    /**
     * Writes an InputStream straight into the request body. It reports no content length, so the
     * body is sent without a known size.
     */
    private static class InputStreamRequestBody extends RequestBody {
        private InputStream inputStream;

        public InputStreamRequestBody(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public MediaType contentType() {
            return PostRequest.BINARY_DATA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Copies whatever the stream holds at write time. The stream is not rewound, so
            // writing the body again sends only what remains.
            IOUtils.copy(inputStream, sink.outputStream());
        }
    }
}
