/*
 * Holds the result of an authentication call and writes it out as JSON in two forms. The result
 * consists of two tokens, a customer id, a success flag and an optional failure reason. Unlike the
 * query wrapper, it has no JSONObject constructor, so instances are filled through the setters and
 * are only serialized by this class. toJsonObject builds an org.json object, while toJsonString
 * assembles the text by hand.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BAuthenticateResultWrapper extends BaseJsonObject implements Jsonable, Serializable{

    private String authorizationToken;
    private String serverToken;
    private String customerId;
    private boolean operationResult;
    /**
     * Null unless set. toJsonString then writes it as the quoted text "null", while toJsonObject's
     * put drops the key.
     */
    private OperationFailureReasons failureReason;

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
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

    /**
     * The label leaves out the leading B of the class name, and the string fields are printed
     * without quotes.
     */
    @Override
    public String toString() {
        return "AuthenticateResultWrapper{" +
                "operationResult=" + operationResult +
                ", customerId=" + customerId+
                ", authorizationToken=" +authorizationToken+
                ", serverToken=" +serverToken+
                ", failureReason=" +failureReason+
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("operationResult", this.operationResult);
        jsonObject.put("customerId", this.customerId);
        jsonObject.put("authorizationToken", this.authorizationToken);
        jsonObject.put("serverToken", this.serverToken);
        jsonObject.put("failureReason", this.failureReason);
        return jsonObject;
    }

    /**
     * Every field, the boolean included, becomes a quoted string, so operationResult true is
     * written as "true" rather than a JSON boolean. After assembly, each "/" in the whole text
     * becomes "\/", e.g. a token "ab/c" is written as "ab\/c".
     */
    @Override
    public String toJsonString() throws JSONException {
        String res =  "{\"operationResult\":\"" + this.operationResult
                + "\",\"customerId\":\"" + this.customerId
                + "\",\"authorizationToken\":\"" + this.authorizationToken
                + "\",\"serverToken\":\"" + this.serverToken
                + "\",\"failureReason\":\"" + this.failureReason + "\"}";
        return res.replace("/", "\\/");
    }
}
