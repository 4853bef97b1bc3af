package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a logout call, carrying the outcome flag, the tokens returned with it and the failure
 * reason.
 */
public class BLogoutResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    private boolean operationResult = false;
    private String authorizationToken = null;
    private String serverToken = null;
    private OperationFailureReasons failureReason;

    /**
     * Gets the authorization token.
     *
     * @return the authorization token
     */
    public String getAuthorizationToken() {
        return authorizationToken;
    }

    /**
     * Sets the authorization token.
     *
     * @param authorizationToken the new authorization token
     */
    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }


    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    /**
     * Checks if is operation result.
     *
     * @return true, if is operation result
     */
    public boolean isOperationResult() {
        return operationResult;
    }

    /**
     * Sets the operation result.
     *
     * @param operationResult the new operation result
     */
    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * Gets the failure reason.
     *
     * @return the failure reason
     */
    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    /**
     * Sets the failure reason.
     *
     * @param failureReason the new failure reason
     */
    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        return "BLogoutResultWrapper{" +
                "operationResult=" + operationResult +
                ", authorizationToken=" + authorizationToken +
                ", serverToken=" + serverToken +
                ", failureReason=" + failureReason +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The boolean is stored as a JSON boolean here, while toJsonString writes it as a quoted
        // string, so the two forms differ in type.
        jsonObject.put("operationResult", operationResult);
        jsonObject.put("authorizationToken", authorizationToken);
        jsonObject.put("serverToken", serverToken);
        // The enum is put as an object; how it renders depends on the JSON library's handling of
        // non-JSON values.
        jsonObject.put("failureReason", failureReason);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Built by hand with every value quoted; a null field becomes the four-letter text null
        // inside quotes, and quotes in a value are not escaped.
        String finalResult = "{\"operationResult\":\"" + operationResult + "\"," +
                "\"authorizationToken\":\"" + authorizationToken + "\"," +
                "\"serverToken\":\"" + serverToken + "\"," +
                "\"failureReason\":\"" + failureReason + "\"}";

        // Every slash in the whole string, token values included, is written as backslash-slash,
        // which JSON readers treat as the same character.
        finalResult = finalResult.replace("/", "\\/");

        return finalResult;
    }
}
