/*
 * Marker interface with no methods. In the responses shown, its type parameter matches what each
 * class's getData returns.
 */
package com.solrafen.snappii.network.responses;

public interface ApiResponse<T> {
}
