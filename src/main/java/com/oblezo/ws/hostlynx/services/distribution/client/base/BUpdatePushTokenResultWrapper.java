/*
 * Carries an operation's outcome as a success flag, two token strings and an
 * OperationFailureReasons value, filled only through setters since there is no JSON constructor.
 * toJsonObject and toJsonString both write it under the keys operationResult, authorizationToken,
 * serverToken and failureReason, but differ in how types and nulls come out.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BUpdatePushTokenResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    private boolean operationResult;
    private String authorizationToken;
    private String serverToken;
    private OperationFailureReasons failureReason;


    public BUpdatePushTokenResultWrapper() {
    }


    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        return "BUpdatePushTokenResultWrapper{" +
                "operationResult=" + operationResult +
                ", authorizationToken=" + authorizationToken +
                ", serverToken=" + serverToken +
                ", failureReason=" + failureReason +
                '}';
    }

    /*****************
     * jsonable implementation methods
     */

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Booleans keep their type here; any null field is left out, because org.json's put
        // removes the key when given null.
        JSONObject json = new JSONObject();
        json.put("operationResult", operationResult);
        json.put("authorizationToken", authorizationToken);
        json.put("serverToken", serverToken);
        json.put("failureReason", failureReason);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Hand-built text that quotes every value: operationResult becomes "true" or "false",
        // failureReason the text of its toString, and any null field the four letters null inside
        // quotes.
        String jobj = "{" +
                "\"operationResult\":\"" + operationResult + "\"," +
                "\"authorizationToken\":\"" + authorizationToken + "\"," +
                "\"serverToken\":\"" + serverToken + "\"," +
                "\"failureReason\":\"" + failureReason + "\"" +
                "}";
        // Escapes each slash last, across keys and values alike; a token "x/y" becomes "x\/y", the
        // form JSON allows for a slash.
        jobj = jobj.replace("/", "\\/");
        return jobj;
    }
}
