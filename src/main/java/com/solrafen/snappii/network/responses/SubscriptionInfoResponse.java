/*
 * Holds a reply whose "response" member is a plain string. getData returns it unchanged, or null
 * if the member is absent.
 */
package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;

public class SubscriptionInfoResponse implements ApiResponse<String> {
    @SerializedName("response")
    private String response;

    public String getData() {
        return response;
    }
}
