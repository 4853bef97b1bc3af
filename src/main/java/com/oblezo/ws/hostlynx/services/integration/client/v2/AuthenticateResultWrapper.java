/*
 * Builds an authentication result from a JSON response. It copies the tokens, customer id and
 * result flag through inherited helpers and setters, and converts a failure reason name into an
 * OperationFailureReasons constant.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class AuthenticateResultWrapper extends BAuthenticateResultWrapper {

    public AuthenticateResultWrapper(JSONObject json) {
        // With null input nothing is read, and the inherited fields stay as the superclass
        // constructor left them.
        if (json == null) return;
        setAuthorizationToken(getJsonStringValue(json, "authorizationToken"));
        setServerToken(getJsonStringValue(json, "serverToken"));
        setCustomerId(getJsonStringValue(json, "customerId"));
        setOperationResult(getJsonBooleanValue(json, "operationResult"));
        String failureReason = getJsonStringValue(json, "failureReason");
        // A missing or empty reason leaves it unset; an unrecognised name makes valueOf throw
        // IllegalArgumentException.
        if (failureReason != null && !failureReason.equals("")) {
            setFailureReason(OperationFailureReasons.valueOf(failureReason));
        }
    }
}
