/*
 * Marker type shared by LogoutCommand and LogoutOAuthCommand; it declares nothing beyond
 * ApiRequest.
 */
package com.solrafen.snappii.network.commands;

public interface ILogoutCommand extends ApiRequest {

}
