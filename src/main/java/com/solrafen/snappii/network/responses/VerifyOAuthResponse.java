/*
 * Reads the boolean stored at result.value in the verifyOAuth reply.
 */
package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;

public class VerifyOAuthResponse implements ApiResponse<Boolean> {

    @SerializedName("result")
    private VerifyOAuthResult result;

    /**
     * Returns null rather than false when result or its value is missing, so callers face three
     * states.
     */
    public Boolean getData() {
        if (result == null) {
            return null;
        }
        return result.value;
    }

    public static class VerifyOAuthResult {
        @SerializedName("value")
        Boolean value;
    }
}
