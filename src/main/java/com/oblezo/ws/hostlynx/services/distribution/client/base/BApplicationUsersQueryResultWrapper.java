/*
 * Carries the outcome of a query for application users between JSON and Java. The JSONObject
 * constructor fills the two tokens, the success flag, an optional failure reason and a list of
 * address-book entries. toJsonObject and toJsonString write the same fields back out. Each entry
 * is read through BNativeAddressBookEntry's JSONObject constructor and written through its
 * toJsonObject, so the two classes must agree on the entry format. The setters let a result be
 * built by hand before it is serialized.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BApplicationUsersQueryResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    private String authorizationToken;

    private String serverToken;

    private boolean operationResult;

    private OperationFailureReasons failureReason;

    /**
     * Stays null when the JSON yields no applicationUsers value. Both serializers keep null apart
     * from an empty list: toJsonString omits the key, while an empty list is written as [].
     */
    private List<BNativeAddressBookEntry> applicationUsers;

    public BApplicationUsersQueryResultWrapper() {
    }

    public BApplicationUsersQueryResultWrapper(JSONObject jsonObject) throws JSONException {
        this.authorizationToken = getJsonStringValue(jsonObject, "authorizationToken");
        this.serverToken = getJsonStringValue(jsonObject, "serverToken");
        this.operationResult = getJsonBooleanValue(jsonObject, "operationResult");

        // A null or empty string leaves failureReason null. Any other string must match an
        // OperationFailureReasons constant name exactly, or valueOf throws
        // IllegalArgumentException and construction fails.
        String failureReasonStr = getJsonStringValue(jsonObject, "failureReason");
        if(failureReasonStr != null && !failureReasonStr.equals("")) {
            this.failureReason = OperationFailureReasons.valueOf(failureReasonStr);
        }

        // Read as a plain Object so the two shapes can be told apart below. A value that is
        // neither a JSONObject nor a JSONArray fails the cast in the array branch with
        // ClassCastException.
        Object appUsersArrayObj = getObjectValue(jsonObject, "applicationUsers");
        if(appUsersArrayObj != null) {

            // The list is created only when a value is present, so an empty JSON array gives an
            // empty list rather than null.
            this.applicationUsers = new ArrayList<BNativeAddressBookEntry>();

            // A single user may arrive as a plain object instead of an array
            if (appUsersArrayObj instanceof JSONObject) {
                JSONObject appUserJsonObject = (JSONObject) appUsersArrayObj;
                BNativeAddressBookEntry addressBookEntry = new BNativeAddressBookEntry(appUserJsonObject);
                applicationUsers.add(addressBookEntry);
            } else {
                JSONArray appUsersJSONArray = (JSONArray) appUsersArrayObj;
                for (int i = 0;i < appUsersJSONArray.length();++i) {
                    // getJSONObject throws JSONException when an element is not an object. For
                    // example, [{...}, "x"] fails at index 1, and the constructor does not
                    // complete.
                    JSONObject appUserJsonObject = appUsersJSONArray.getJSONObject(i);
                    BNativeAddressBookEntry addressBookEntry = new BNativeAddressBookEntry(appUserJsonObject);
                    applicationUsers.add(addressBookEntry);
                }
            }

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

    public List<BNativeAddressBookEntry> getApplicationUsers() {
        return applicationUsers;
    }

    public void setApplicationUsers(List<BNativeAddressBookEntry> applicationUsers) {
        this.applicationUsers = applicationUsers;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("authorizationToken", this.authorizationToken);
        jsonObject.put("serverToken", this.serverToken);
        jsonObject.put("operationResult", this.operationResult);
        // org.json's put removes the key when given null, so an unset failure reason is absent
        // from the object rather than stored as null.
        jsonObject.put("failureReason", this.failureReason);
        // The list goes in as a JSON array holding one object per entry.
        jsonObject.put("applicationUsers", this.applicationUsers == null ? null : applicationUsersToJsonArray());
        return jsonObject;
    }

    /**
     * Called only after applicationUsers has been checked for null. A null element inside the list
     * would throw NullPointerException at entry.toJsonObject().
     */
    private JSONArray applicationUsersToJsonArray() throws JSONException {
        JSONArray array = new JSONArray();
        for (BNativeAddressBookEntry entry : this.applicationUsers) {
            array.put(entry.toJsonObject());
        }
        return array;
    }

    @Override
    public String toString() {
        return "BApplicationUsersQueryResultWrapper{" +
                "authorizationToken='" + authorizationToken + '\'' +
                ", serverToken='" + serverToken + '\'' +
                ", operationResult=" + operationResult +
                ", failureReason=" + failureReason +
                ", applicationUsers=" + applicationUsers +
                '}';
    }

    /**
     * The slash replacement runs before the array is appended. Text inside the entry objects is
     * therefore left exactly as the JSONArray renders it and is not rewritten here.
     */
    @Override
    public String toJsonString() throws JSONException {
        // Every value, booleans included, is written as a quoted string and null fields come out
        // as "null"; the list is written as a JSON array of entry objects, and left out when null.
        String res =  "{\"authorizationToken\":\"" + this.authorizationToken
                + "\",\"serverToken\":\"" + this.serverToken
                + "\",\"operationResult\":\"" + this.operationResult
                + "\",\"failureReason\":\"" + this.failureReason
                + "\"";
        // Every "/" in the fields above becomes "\/", which JSON readers decode back to "/"; for
        // example "a/b" is written as "a\/b".
        return res.replace("/", "\\/")
                + (this.applicationUsers == null ? "" : ",\"applicationUsers\":" + applicationUsersToJsonArray()) + "}";
    }

}
