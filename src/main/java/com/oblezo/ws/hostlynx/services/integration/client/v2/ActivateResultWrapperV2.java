/*
 * Builds an activation result from a JSON response. It copies the tokens, user identifier, result
 * flag and encryption key through inherited helpers and setters, and turns a failure reason name
 * into an OperationFailureReasons constant.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class ActivateResultWrapperV2 extends BActivateResultWrapperV2 {

    public ActivateResultWrapperV2(JSONObject json) {
        // A null object skips all parsing, so the fields keep whatever the superclass constructor
        // set.
        if (json == null) return;
        setAuthorizationToken(getJsonStringValue(json, "authorizationToken"));
        setServerToken(getJsonStringValue(json, "serverToken"));
        setUniqueUserIdentifier(getJsonStringValue(json, "uniqueUserIdentifier"));
        setOperationResult(getJsonBooleanValue(json, "operationResult"));
        String failureReason = getJsonStringValue(json, "failureReason");
        // An unrecognised reason name makes valueOf throw IllegalArgumentException out of this
        // constructor.
        if (failureReason != null && !failureReason.equals("")) {
            setFailureReason(OperationFailureReasons.valueOf(failureReason));
        }
        setEncryptionKey(getJsonStringValue(json, "encryptionKey"));
    }
}
