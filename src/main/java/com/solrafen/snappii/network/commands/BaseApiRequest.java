/*
 * Holds the endpoint and the encryption and compression flags shared by request commands, leaving
 * the command name, parameters and response type to subclasses.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ApiResponse;

public abstract class BaseApiRequest<T extends ApiResponse> implements ApiRequest<T> {

    private String apiEndpoint;

    @Override
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    /**
     * Encryption starts on and has no setter here; compression starts off and builders switch it
     * on through setCompressed.
     */
    private boolean encrypted = true;
    private boolean compressed = false;

    protected void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    protected void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }
}
