package com.oblezo.sip.stack.message.auth;

/**
 * Supplies the credentials a UAC answers a 401/407 challenge with.
 */
public interface ClientAuthenticationCallbacks {

    /**
     * @return the credentials for the realm of the challenge, or null when there are none
     */
    SecurityTriad getSecurityTriad(String realm);
}
