/*
 * Describes one server call: its endpoint, its command name, a mutable parameter map, flags for
 * encryption and compression, and its response class.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ApiResponse;

import java.util.Map;

public interface ApiRequest<T extends ApiResponse> {

    String getApiEndpoint();

    String getCommand();

    Map<String, Object> getParams();

    boolean isEncrypted();

    boolean isCompressed();

    Class<T> getResponseType();
}
