/*
 * Can be built two ways: empty, or seeded with an authorization token that goes unchanged to the
 * base constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;

/**
 * The v4 result of a sendSms call; all fields live in BSmsResultWrapper.
 */
public class SmsResultWrapper extends BSmsResultWrapper {

    public SmsResultWrapper() {
    }

    public SmsResultWrapper(String authorizationToken) {
        super(authorizationToken);
    }
}
