/*
 * Can be built empty or with an authorization token, which is passed unchanged to the base
 * constructor; it declares no state or logic itself.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;

/**
 * The v4 result of a triggerCallback call; all fields live in BTriggerCallbackResultWrapper.
 */
public class TriggerCallbackResultWrapper extends BTriggerCallbackResultWrapper {

    public TriggerCallbackResultWrapper() {
    }

    public TriggerCallbackResultWrapper(String authorizationToken) {
        super(authorizationToken);
    }
}
