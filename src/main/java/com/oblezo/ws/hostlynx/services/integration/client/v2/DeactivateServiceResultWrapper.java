/*
 * Parses a deactivation response into two tokens, a result flag and an optional
 * OperationFailureReasons value, and writes them back out either as a JSONObject or as hand-built
 * JSON text. The JSON constructor reads the same long key names that both output methods write, so
 * output can be parsed back. Setters allow any field to be changed after parsing.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response wrapper for deactivating services.
 */
public class DeactivateServiceResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String authorizationToken;
    private String serverToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;


    /**
     * Only a non-empty failure reason other than the text null is converted; an unrecognised
     * name makes valueOf throw IllegalArgumentException.
     */
    public DeactivateServiceResultWrapper(JSONObject jsonObject) {
        // There is no null check here, so how a null jsonObject is handled depends on the
        // BaseJsonObject helpers.
        authorizationToken = getJsonStringValue(jsonObject,"authorizationToken");
        serverToken = getJsonStringValue(jsonObject,"serverToken");
        operationResult = getJsonBooleanValue(jsonObject,"operationResult");
        String failureReason = getJsonStringValue(jsonObject, "failureReason");
        if(failureReason != null && !failureReason.equals("") && !failureReason.equals("null")){
            this.failureReason = OperationFailureReasons.valueOf(failureReason);
        }
    }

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
        return "DeactivateServiceResultWrapper{" +
                "operationResult=" + operationResult +
                ", authorizationToken=" + authorizationToken +
                ", serverToken=" + serverToken +
                ", failureReason=" + failureReason +
                '}';
    }


    /**
     * org.json removes a key that is put with null, so an unset token or failure reason is missing
     * from the object; a non-null enum value is stored as the constant itself.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("operationResult",operationResult);
        jso.put("authorizationToken",authorizationToken);
        jso.put("serverToken",serverToken);
        jso.put("failureReason",failureReason);
        return jso;
    }

    /**
     * Each value is quoted as a string, so operationResult false appears as
     * "operationResult":"false" and a null failureReason as "failureReason":"null"; a set reason
     * appears through its toString.
     */
    @Override
    public String toJsonString() throws JSONException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"operationResult\"").append(":\"").append(operationResult).append("\"").append(",");
        stringBuilder.append("\"authorizationToken\"").append(":\"").append(authorizationToken).append("\"").append(",");
        stringBuilder.append("\"serverToken\"").append(":\"").append(serverToken).append("\"").append(",");
        stringBuilder.append("\"failureReason\"").append(":\"").append(failureReason).append("\"");
        stringBuilder.append("}");
        String json = stringBuilder.toString();
        // Escaping slashes as \/ keeps the text valid JSON; a token x/y, for example, is written
        // as x\/y and reads back unchanged.
        json = json.replace("/", "\\/");
        return json;
    }
}
