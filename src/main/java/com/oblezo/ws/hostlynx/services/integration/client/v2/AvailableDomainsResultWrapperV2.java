/*
 * Parses an available-domains response into two tokens, a result flag, an optional failure reason
 * and a list of IntegrationDomain entries, each built from one JSON object. The JSON constructor
 * turns the "availableDomain" value, whether one object or an array, into a single list. The
 * object can also be filled through setters and written back out through toJsonObject or the
 * hand-built toJsonString.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableDomainsResultWrapperV2 extends BaseJsonObject implements   Jsonable, Serializable {
    private String authorizationToken;
    private String serverToken;
    /**
     * Only the JSON constructor creates this list, possibly empty; the other two constructors
     * leave it null until setAvailableDomain is called.
     */
    private List<IntegrationDomain> availableDomain;
    private boolean operationResult;
    private OperationFailureReasons failureReason;


    /**
     * JSONException comes from reading array elements; a missing "availableDomain" just leaves the
     * list empty.
     */
    public AvailableDomainsResultWrapperV2(JSONObject jsonObject) throws JSONException {
        authorizationToken = getJsonStringValue(jsonObject, "authorizationToken");
        serverToken = getJsonStringValue(jsonObject, "serverToken");
        availableDomain = new ArrayList<IntegrationDomain>();

        // "availableDomain" holds either a single domain object or an array of them
        Object ad = getObjectValue(jsonObject, "availableDomain");
        if(ad != null) {
            if (ad instanceof JSONObject) {

                JSONObject dom = (JSONObject) ad;
                IntegrationDomain domain = new IntegrationDomain(dom);
                availableDomain.add(domain);
            } else {
                // Any value that is not an object is cast as an array, so a value of another type,
                // such as a plain string, throws ClassCastException.
                JSONArray ds = (JSONArray) ad;
                for (int i = 0; i < ds.length(); i++) {
                    // getJSONObject throws JSONException when an element is not an object, which
                    // aborts construction.
                    JSONObject dom = ds.getJSONObject(i);
                    IntegrationDomain domain = new IntegrationDomain(dom);
                    availableDomain.add(domain);
                }
            }
        }


        operationResult = getJsonBooleanValue(jsonObject, "operationResult");
        // A missing or empty value leaves the failure reason null.
        String reason = getJsonStringValue(jsonObject, "failureReason");
        // An unrecognised name makes valueOf throw IllegalArgumentException out of the
        // constructor.
        if (reason != null && reason.length() > 0) {
            failureReason = OperationFailureReasons.valueOf(reason);
        }

    }


    /**
     * Constructs the object with all of the entity variables null
     */
    public AvailableDomainsResultWrapperV2() {
    }

    /**
     * Constructs the object with the requested authorization token
     *
     * @param authorizationToken the authorization token to put in the request object
     */
    public AvailableDomainsResultWrapperV2(String authorizationToken) {
        setAuthorizationToken(authorizationToken);
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public List<IntegrationDomain> getAvailableDomain() {
        return availableDomain;
    }

    public void setAvailableDomain(List<IntegrationDomain> availableDomain) {
        this.availableDomain = availableDomain;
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
        return "AvailableDomainsResultWrapper{" +
                "operationResult=" + operationResult +
                ", availableDomain=" + availableDomain +
                ", authorizationToken=" + getAuthorizationToken() +
                ", serverToken=" + serverToken +
                ", failureReason=" + failureReason +
                '}';
    }


    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    /**
     * org.json removes a key whose value is null, so an unset token or failure reason is absent
     * from the result rather than written as null.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("operationResult",operationResult);
        jso.put("availableDomain",availableDomain);
        jso.put("authorizationToken",authorizationToken);
        jso.put("serverToken",serverToken);
        jso.put("failureReason",failureReason);
        return jso;
    }

    /**
     * Every value, the boolean included, is written as a quoted string, so operationResult true
     * becomes "operationResult":"true" and a null token becomes the text "null" in quotes; the
     * domain list is embedded through its toString form.
     */
    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operationResult\":\"").append(operationResult).append("\"").append(",");
        sb.append("\"availableDomain\":\"").append(availableDomain.toString()).append("\"").append(",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\"").append(",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\"").append(",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Escapes each slash as \/ in the finished text, so a token a/b is written as a\/b; JSON
        // readers turn that back into a plain slash.
        return sb.toString().replace("/", "\\/");
    }
}
