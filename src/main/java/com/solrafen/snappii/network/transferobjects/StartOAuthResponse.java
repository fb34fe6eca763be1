/*
 * Server reply to starting OAuth: OAuthHelper opens its authentication URL in the browser, and the
 * reply also carries the user's login info.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.UserLoginInfo;

public class StartOAuthResponse {
    private String authenticationUrl;
    private UserLoginInfo user;

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public void setAuthenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public UserLoginInfo getUser() {
        return user;
    }

    public void setUser(UserLoginInfo user) {
        this.user = user;
    }
}
