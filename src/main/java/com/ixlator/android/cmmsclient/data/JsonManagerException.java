/*
 * Carries a failure from the JSON request layer as a numeric error code and a readable
 * description, plus the HTTP status and JSON body when an HTTP reply caused it. Each constructor
 * fixes the code and description once. Failures with no HTTP reply store status -1 and a fixed
 * code. HTTP failures map a few statuses directly and otherwise read an "errorCode" field from the
 * body. getMessage switches to a structured summary whenever a status other than -1 was recorded.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.SpecialType;
import com.ixlator.android.cmmsclient.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class JsonManagerException extends Exception {
    private final static String TAG = "JsonManagerException";
    /**
     * Fallback code used whenever no specific code is found; getDescriptionByCode has no entry for
     * it and returns "Unknown Error ID".
     */
    public static final int DEFAULT_ERROR_CODE = 9999;

    /**
     * -1 means no HTTP reply was involved, and getMessage relies on that value to choose its
     * format.
     */
    protected final int httpStatusCode;
    // JSON response body, if any
    protected JSONObject body;

    protected final int errorCode;
    protected final String description;

    public JsonManagerException(String message) {
        super(message);
        httpStatusCode = -1;
        errorCode = DEFAULT_ERROR_CODE;
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    /**
     * A JsonManagerException cause passes on its status and code, but the description is rebuilt
     * from the code and the cause's body is not copied. So a text set directly, such as "Not
     * connected to internet" for 31, becomes "Unknown Error ID"; any other cause gets status -1
     * and the default code.
     */
    public JsonManagerException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof JsonManagerException) {
            JsonManagerException ex = (JsonManagerException) cause;
            this.httpStatusCode = ex.httpStatusCode;
            errorCode = ex.errorCode;
            description = getDescriptionByCode(errorCode);
        } else {
            httpStatusCode = -1;
            errorCode = DEFAULT_ERROR_CODE;
            description = getDescriptionByCode(errorCode);
        }
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    /**
     * Initialization, connection and timeout failures carry their own text because codes 0, 31 and
     * 29 have no entry in getDescriptionByCode.
     */
    public JsonManagerException(String message, SpecialType type) {
        super(message);
        httpStatusCode = -1;
        switch (type) {
            case INITALIZE_ERROR:
                errorCode = 0;
                description = "CMSSManager initialization was not completed";
                break;
            case AUTHENTICATE_ERROR:
                errorCode = 5;
                description = getDescriptionByCode(errorCode);
                break;
            case NOT_CONNECTED:
                errorCode = 31;
                description = "Not connected to internet";
                break;
            case CONNECTION_TIMEOUT:
                errorCode = 29;
                description = "Communication Timeout";
                break;

            default:
                errorCode = DEFAULT_ERROR_CODE;
                description = getDescriptionByCode(errorCode);
                break;
        }
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    /**
     * body is still null here, so for any status other than 401, 404 or 500 the body lookup fails
     * and the code falls back to 9999; e.g. status 403 gives 9999 and "Unknown Error ID".
     */
    public JsonManagerException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
        errorCode = getErrorCodeFromHttpStatusCode(httpStatusCode);
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpStatusCode);
    }

    public JsonManagerException(int httpStatusCode, JSONObject body, String message) {
        super();
        this.httpStatusCode = httpStatusCode;
        // Must stay before the error-code step, because unmapped statuses read the code from the
        // body; e.g. status 400 with body {"errorCode":7} yields 7. The description is the
        // caller's message, not the table text.
        this.body = body;
        errorCode = getErrorCodeFromHttpStatusCode(httpStatusCode);
        description = message;
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpStatusCode);
    }

    /**
     * 401, 404 and 500 map straight to 5, 13 and 2; any other status uses the body's "errorCode",
     * and the -1 that signals a failed lookup becomes DEFAULT_ERROR_CODE.
     */
    private int getErrorCodeFromHttpStatusCode(int httpStatusCode) {
        int errorCode;
        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorCode = 5;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorCode = 13;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorCode = 2;
                break;
            default:
                errorCode = getErrorCodeFromBody();
                Log.d(TAG, "getErrorCodeFromBody: " + errorCode);
        }

        // Use default errorCode if invalid
        if (errorCode == -1) {
            errorCode = DEFAULT_ERROR_CODE;
        }

        return errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Any failure, such as a null body or a missing or non-numeric field, is caught and returned
     * as -1.
     */
    public int getErrorCodeFromBody() {
        try {
            return getBody().getInt("errorCode");
        } catch (Exception e) {
            Log.d(TAG, "exception on errorcode: " + e.getMessage());
            return -1;
        }
    }

    public JSONObject getBody() {
        return body;
    }

    @Override
    public String getMessage() {
        // With status -1 the message given to super is returned; otherwise a summary such as
        // JsonManagerException{httpStatusCode=404, errorCode='13', description='Target user was
        // not located'} is built, with the body only when present.
        if (httpStatusCode == -1) {
            return super.getMessage();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("{");
        sb.append("httpStatusCode=").append(httpStatusCode);
        if (body != null) {
            sb.append(", body='").append(body).append('\'');
        }
        sb.append(", errorCode='").append(errorCode).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getDescription() {
        return description;
    }

    public int getHttpCode() {
        return httpStatusCode;
    }

    /**
     * Codes with no case here, including 0, 1, 9999 and anything above 15, fall through to the
     * generic text.
     */
    private String getDescriptionByCode(int errorCode) {
        switch (errorCode) {
            case 2:
                return "Some unknown error occurred on the server";
            case 3:
                return "Request was denied due to restrictions on the server";
            case 4:
                return "During additional entity addon system discovered that the identity is in use by other user";
            case 6:
                return "Validation code provided by the user is incorrect";
            case 7:
                return "Request ID is invalid, phone number should be validated again";
            case 8:
                return "Failed validating mobile number";
            case 9:
                return "Validation code has expired";
            case 10:
                return "Non mobile number is being used";
            case 11:
                return "Validation is ok but was issued for a different user";
            case 12:
                return "Login is being performed from an unassigned device";
            case 13:
                return "Target user was not located";
            case 14:
                return "Target social network is not connected to user or the credentials were changed";
            case 15:
                return "User is not active due to expiration reason";
            case 5:
                return "Request should be authenticated";
        }

        return "Unknown Error ID";
    }
}
