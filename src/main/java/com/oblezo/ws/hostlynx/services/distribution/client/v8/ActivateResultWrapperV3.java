/*
 * Turns the JSON reply of an activation into the result fields: tokens, the unique user
 * identifier, the success flag, an optional failure reason and the encryption key.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

/**
 * The REST (V8) result of an activation by one-time code, filled from the server's JSON reply; a
 * null reply leaves every field at its default.
 */
public class ActivateResultWrapperV3 extends BActivateResultWrapperV3 {

    public ActivateResultWrapperV3(JSONObject json) {
        if (json == null) return;
        setAuthorizationToken(getJsonStringValue(json, "authorizationToken"));
        setServerToken(getJsonStringValue(json, "serverToken"));
        setUniqueUserIdentifier(getJsonStringValue(json, "uniqueUserIdentifier"));
        setOperationResult(getJsonBooleanValue(json, "operationResult"));
        String failureReason = getJsonStringValue(json, "failureReason");
        // A failure reason outside OperationFailureReasons throws IllegalArgumentException, and in
        // that case the encryption key below is never read.
        if (failureReason != null && !failureReason.equals("")) {
            setFailureReason(OperationFailureReasons.valueOf(failureReason));
        }
        // Read last, and set to whatever the reply holds under encryptionKey, even when the
        // operation failed.
        setEncryptionKey(getJsonStringValue(json, "encryptionKey"));
    }
}
