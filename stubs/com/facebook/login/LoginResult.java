// Stand-in for Facebook's sign-in result (the sign-in service is not available here).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Holds only the access token, unlike Facebook's LoginResult, which also carries the granted and
 * denied permissions.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
