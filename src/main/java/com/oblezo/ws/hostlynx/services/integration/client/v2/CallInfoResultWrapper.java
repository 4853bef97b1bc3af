/*
 * Parses a call-information response that uses short keys: "at" and "st" for the tokens, "ci" for
 * the call records, "or" for the result flag and "fr" for the failure reason. The "ci" text is
 * tried both as a JSON object and as a JSON array, and whichever succeeds adds CallInfoDetails
 * entries to one list. A bad failure reason never aborts parsing here. Setters and the two extra
 * constructors let the object be built by hand, and both output methods use long key names.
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

public class CallInfoResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String authorizationToken;
    private String serverToken;
    private List<CallInfoDetails> callInfo;
    private boolean operationResult;
    private OperationFailureReasons failureReason;


    /**
     * Parse errors for "ci" are swallowed, but JSONException from a malformed string element
     * inside the array still propagates.
     */
    public CallInfoResultWrapper(JSONObject jsonObject) throws JSONException {
        authorizationToken = getJsonStringValue(jsonObject, "at");
        serverToken = getJsonStringValue(jsonObject, "st");
        callInfo = new ArrayList<CallInfoDetails>();

        // "ci" holds either a single call info object or an array of them; parse failures are ignored
        JSONObject dom = null;
        JSONArray domas = null;
        try {
            // If the text is missing or is not an object, the exception is caught and dom stays
            // null.
            dom = new JSONObject(getJsonStringValue(jsonObject, "ci"));
        } catch (Exception x) {
        }
        try {
            // Text that parsed as an object fails here and array text fails above, so at most one
            // of dom and domas is set.
            domas = new JSONArray(getJsonStringValue(jsonObject, "ci"));
        } catch (Exception x) {
        }

        callInfo = new ArrayList<CallInfoDetails>();

        if (dom != null) {
            CallInfoDetails call = new CallInfoDetails(dom);
            callInfo.add(call);
        }

        if (domas != null) {
            for (int i = 0; i < domas.length(); i++) {
                // Array elements may be nested objects or JSON text strings.
                Object item = domas.get(i);
                // An element that is neither a JSONObject nor a String throws ClassCastException,
                // which no catch handles.
                JSONObject entry = item instanceof JSONObject ? (JSONObject) item : new JSONObject((String) item);
                CallInfoDetails call = new CallInfoDetails(entry);
                callInfo.add(call);
            }
        }


        operationResult = getJsonBooleanValue(jsonObject, "or");

        String fr = getJsonStringValue(jsonObject, "fr");
        // valueOf throws NullPointerException when "fr" is missing and IllegalArgumentException
        // for an unknown name; both are caught, leaving failureReason null.
        try {
            failureReason = OperationFailureReasons.valueOf(fr);
        } catch (Exception x) {
        }
    }

    /**
     * Constructs the object with all of the entity variables null
     */
    public CallInfoResultWrapper() {
    }

    /**
     * Constructs the object with the requested authorization token
     *
     * @param authorizationToken the authorization token to put in the request object
     */
    public CallInfoResultWrapper(String authorizationToken) {
        setAuthorizationToken(authorizationToken);
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public List<CallInfoDetails> getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(List<CallInfoDetails> callInfo) {
        this.callInfo = callInfo;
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
                ", callInfo=" + callInfo +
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
     * Writes long key names such as "operationResult", not the short keys the JSON constructor
     * reads, so this output cannot be fed back into that constructor; org.json drops null values.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("operationResult", operationResult);
        jso.put("callInfo", callInfo);
        jso.put("authorizationToken", authorizationToken);
        jso.put("serverToken", serverToken);
        jso.put("failureReason", failureReason);
        return jso;
    }

    /**
     * Every value is written as a quoted string, and callInfo is embedded through the list's
     * toString, which calls CallInfoDetails.toString for each entry; slashes are then escaped as
     * \/.
     */
    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operationResult\":\"").append(operationResult).append("\"").append(",");
        sb.append("\"callInfo\":\"").append(callInfo).append("\"").append(",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\"").append(",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\"").append(",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        return sb.toString().replace("/", "\\/");
    }
}
