/*
 * Adds no fields; the JSON reply is handed whole to the integration v2 constructor, and nothing
 * else is done here.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import org.json.JSONObject;

/**
 * The REST (V7) authentication result; it is read from the same JSON reply as the integration v2 one.
 */
public class AuthenticateResultWrapper extends com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper {

    public AuthenticateResultWrapper(JSONObject json) {
        super(json);
    }
}
