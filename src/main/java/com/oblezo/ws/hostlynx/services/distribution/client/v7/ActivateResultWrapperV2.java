/*
 * This type does no parsing of its own; it passes the JSON to the integration v2 superclass and
 * only lets the V7 package name the result.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import org.json.JSONObject;

/**
 * The REST (V7) activation result; it is read from the same JSON reply as the integration v2 one.
 */
public class ActivateResultWrapperV2 extends com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2 {

    public ActivateResultWrapperV2(JSONObject json) {
        super(json);
    }
}
