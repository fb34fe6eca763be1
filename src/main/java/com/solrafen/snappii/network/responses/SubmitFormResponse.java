/*
 * Holds the submitForm reply as Gson maps it. The reply is either a "response" object with reports
 * and a message, or a "result" object that holds only a message.
 */
package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

public class SubmitFormResponse implements ApiResponse<List<SharedReport>> {

    @SerializedName("response")
    private ResponseWrapper response;

    @SerializedName("result")
    private ResultWrapper result;

    /**
     * Returns null whenever the response object is absent, even if result is set.
     */
    public List<SharedReport> getData() {
        if (response != null) {
            return response.getData();
        }
        return null;
    }

    /**
     * response takes priority. When it is present, its message is returned even if that message is
     * null, and result is not consulted.
     */
    public String getMessage() {
        if (response != null) {
            return response.getMessage();
        }

        if (result != null) {
            return result.getMessage();
        }

        return null;
    }

    public static class ResultWrapper {
        @SerializedName("value")
        private String message;

        public String getMessage() {
            return message;
        }
    }

    public static class ResponseWrapper {
        @SerializedName("report")
        private List<SharedReport> listData;

        @SerializedName("result")
        private String message;

        public List<SharedReport> getData() {
            return listData;
        }

        public String getMessage() {
            return message;
        }
    }
}
