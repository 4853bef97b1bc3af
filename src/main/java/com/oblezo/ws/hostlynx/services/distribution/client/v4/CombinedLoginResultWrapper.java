/*
 * Version 4 login result type with no fields of its own; both constructors defer to the base
 * class, and one passes the authorization token.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper{
    public CombinedLoginResultWrapper(String authorizationToken) {
        super(authorizationToken);
    }

    public CombinedLoginResultWrapper() {
    }
}
