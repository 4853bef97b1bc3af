/*
 * Holds an error code, type and description read leniently from a JSON object. It writes them back
 * either through org.json or as hand-built text.
 */
package com.ixlator.android.cmmsclient.http;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse extends BaseJsonObject implements Jsonable {
    private final int errorCode;
    private final String errorType;
    private final String errorDescription;

    ErrorResponse(JSONObject json) throws JSONException {
        // A missing or non-integer code becomes -1, and missing strings become null.
        errorCode = getJsonIntValue(json, "errorCode");
        errorType = getJsonStringValue(json, "errorType");
        errorDescription = getJsonStringValue(json, "errorDescription");
    }

    public int getErrorCode() {
        return errorCode;
    }

    String getErrorType() {
        return errorType;
    }

    String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("errorCode", errorCode);
        // org.json drops a key whose value is null, so a missing type or description is left out
        // here.
        jsonObject.put("errorType", errorType);
        jsonObject.put("errorDescription", errorDescription);
        return jsonObject;
    }

    /**
     * Unlike Attribute, type and description are inserted with no escaping, and a null one appears
     * as null in quotes; forward slashes are escaped at the end.
     */
    @Override
    public String toJsonString() throws JSONException {
        // Forward slashes are escaped in the output.
        return ("{" +
                "\"errorCode\":" +
                errorCode +
                "," +
                "\"errorType\":\"" +
                errorType +
                "\"," +
                "\"errorDescription\":\"" +
                errorDescription +
                "\"" +
                "}").replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "errorCode=" + errorCode +
                ", errorType='" + errorType + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }
}
