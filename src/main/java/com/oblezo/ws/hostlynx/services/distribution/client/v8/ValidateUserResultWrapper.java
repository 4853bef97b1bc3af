/*
 * Result of a validate user call. It holds mobile numbers, a success flag, an optional failure
 * reason, an authorization token and an integer error code that the JSON calls gec. The parsing
 * constructor reads the short keys mn, at, fr, or and gec, and it always leaves a non-null list
 * that may be empty. The empty constructor leaves that list null. Both writers use long names for
 * every field except gec, and they write the list in different forms.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-response object for validateUser call
 */
public class ValidateUserResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    private List<String> mobileNumbers;
    private boolean operationResult;
    private OperationFailureReasons failureReason;
    private String authorizationToken;
    /**
     * Exposed as getGec and setGec, and serialized under the key gec.
     */
    private int errorCode;

    public ValidateUserResultWrapper(JSONObject jsonObject) throws JSONException {
        // "mn" holds either a single number or an array of numbers
        Object mn = getObjectValue(jsonObject, "mn");
        // The list is created before mn is inspected, so a missing mn gives an empty list instead
        // of null.
        mobileNumbers = new ArrayList<String>();
        if (mn != null) {
            if (mn instanceof String) {
                String mnStr = (String) mn;
                mobileNumbers.add(mnStr);
            } else {
                // Any value other than a string is taken to be an array; another type, such as a
                // number, throws ClassCastException here.
                JSONArray mnJson = (JSONArray) mn;
                for (int i = 0; i < mnJson.length(); i++) {
                    // Each element must itself be a string, or the cast throws; an array
                    // ["111","222"] yields a list of two numbers in the same order.
                    String mobileNumber = (String) mnJson.get(i);
                    mobileNumbers.add(mobileNumber);
                }
            }
        }
        this.authorizationToken = getJsonStringValue(jsonObject, "at");
        String fr = getJsonStringValue(jsonObject, "fr");
        this.operationResult = getJsonBooleanValue(jsonObject, "or");
        // An absent "fr" leaves failureReason null; enum valueOf throws
        // IllegalArgumentException for an unknown name.
        this.failureReason = fr != null ? OperationFailureReasons.valueOf(fr) : null;
        this.setGec(getJsonIntValue(jsonObject, "gec"));
    }

    public ValidateUserResultWrapper() {
    }

    public List<String> getMobileNumbers() {
        return mobileNumbers;
    }

    public void setMobileNumbers(List<String> mobileNumbers) {
        this.mobileNumbers = mobileNumbers;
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

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    @Override
    public String toString() {
        // Needs mobileNumbers to be set, since toString is called on it; after the empty
        // constructor it stays null until setMobileNumbers runs.
        return "ValidateUserResultWrapper{" +
                "{authorizationToken='" + authorizationToken + '\'' +
                "operationResult=" + operationResult +
                ", gec=" + errorCode +
                ", mobileNumbers=" + mobileNumbers.toString() +
                ", failureReason=" + failureReason +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("operationResult", this.operationResult);
        // The cast makes the call use the Object overload of put.
        jsonObject.put("mobileNumbers", (Object) this.mobileNumbers);
        // A null failure reason removes the key rather than storing null.
        jsonObject.put("failureReason", this.failureReason);
        jsonObject.put("authorizationToken", this.authorizationToken);
        jsonObject.put("gec", this.errorCode);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Every value is quoted, and the list is written as its toString text, so the numbers 111
        // and 222 appear as the single string "[111, 222]"; like toString, this needs a non-null
        // list.
        String json = "{" +
                "\"authorizationToken\":" + "\"" + this.authorizationToken + "\"" +
                "," +
                "\"operationResult\":" + "\"" + this.operationResult + "\"" +
                "," +
                "\"gec\":" + "\"" + this.errorCode + "\"" +
                "," +
                "\"mobileNumbers\":" + "\"" + this.mobileNumbers.toString() + "\"" +
                "," +
                "\"failureReason\":" + "\"" + this.failureReason + "\"" +
                '}';
        // Escapes every forward slash as a backslash and a slash, a form that JSON readers decode
        // back to a plain slash.
        return json.replace("/", "\\/");
    }

    public int getGec() {
        return errorCode;
    }

    public void setGec(int errorCode) {
        this.errorCode = errorCode;
    }
}
