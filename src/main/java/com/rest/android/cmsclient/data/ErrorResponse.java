/*
 * Parses a server error body with errorCode, errorType and errorDescription into an immutable
 * object, and can write it back as JSON. Missing fields come out as -1 or null through the
 * BaseJsonObject getters.
 */
package com.rest.android.cmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class ErrorResponse extends BaseJsonObject implements Jsonable {
    private final int errorCode;
    private final String errorType;
    private final String errorDescription;

    ErrorResponse(JSONObject json) throws JSONException {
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
    /**
     * JSONObject.put with a null value removes the key, so a null errorType or errorDescription is
     * left out of this object.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("errorCode", errorCode);
        json.put("errorType", errorType);
        json.put("errorDescription", errorDescription);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Built by hand instead of from toJsonObject, and every / in the result, values included,
        // becomes \/, which JSON readers decode back to /. Example: errorType a/b gives
        // "errorType":"a\/b".
        return ("{\"errorCode\":" + errorCode + ",\"errorType\":\"" + errorType + "\",\"errorDescription\":\"" + errorDescription + "\"}").replace("/", "\\/");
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
