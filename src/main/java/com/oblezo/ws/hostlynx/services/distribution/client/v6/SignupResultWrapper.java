/*
 * The v6 signup reply; it declares only a no-argument constructor on top of the base wrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;

/**
 * The v6 result of a signup call; all fields and attributes live in BSignupResultWrapper.
 */
public class SignupResultWrapper extends BSignupResultWrapper {

    public SignupResultWrapper() {
    }
}
