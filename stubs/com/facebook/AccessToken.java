// Stand-in for Facebook's access token (the sign-in service is not available here): the token
// string.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
