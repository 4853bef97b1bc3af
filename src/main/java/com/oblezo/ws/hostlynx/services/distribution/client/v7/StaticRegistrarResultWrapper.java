/*
 * Fills the result of a static registrar add or delete from the reply: both tokens and the
 * operation flag by key name, then the failure reason.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BStaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

/**
 * The REST (V7) static registrar result, filled from the server's JSON reply; a null reply leaves every
 * field at its default.
 */
public class StaticRegistrarResultWrapper extends BStaticRegistrarResultWrapper {

    public StaticRegistrarResultWrapper(JSONObject json) {
        if (json == null) return;
        setAuthorizationToken(getJsonStringValue(json, "authorizationToken"));
        setServerToken(getJsonStringValue(json, "serverToken"));
        setOperationResult(getJsonBooleanValue(json, "operationResult"));
        String failureReason = getJsonStringValue(json, "failureReason");
        // The reason is converted only when non-null and non-empty; a name with no matching
        // OperationFailureReasons constant makes valueOf throw IllegalArgumentException out of the
        // constructor.
        if (failureReason != null && !failureReason.equals("")) {
            setFailureReason(OperationFailureReasons.valueOf(failureReason));
        }
    }
}
