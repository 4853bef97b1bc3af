/*
 * Adds Serializable to the base token result, plus two constructors: an empty one, and one that
 * hands the given at string to the base constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.io.Serializable;

/**
 * The v4 result of getToken: the authorization token to hash into the client token, and the
 * authorization field that names the identifier to hash it with.
 */
public class TokenResultWrapper extends BTokenResultWrapper implements Serializable {

    public TokenResultWrapper() {
    }

    public TokenResultWrapper(String at) {
        super(at);
    }
}
