/*
 * Carries one failure as an HTTP status, a numeric error code and a text description, with a
 * status of -1 marking failures that did not come from an HTTP response. The message-only and
 * wrapping constructors use code 27. The SpecialType constructor maps connection and setup
 * failures to their own codes, and the int-status constructor maps 401 and 500. The ErrorResponse
 * constructor takes the code the server sent. getMessage returns the plain message for non-HTTP
 * failures and otherwise builds a summary, and every constructor logs its code and description.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

import java.net.HttpURLConnection;

public class JsonManagerException extends Exception {
    private static final String TAG = "JsonManagerException";

    /**
     * -1 makes getMessage return only the detail message.
     */
    protected final int httpStatusCode;
    /**
     * Set only by the ErrorResponse constructor; otherwise null and left out of getMessage.
     */
    protected String body;
    protected final int errorCode;
    protected final String description;

    public JsonManagerException(String detailMessage) {
        super(detailMessage);
        this.httpStatusCode = -1;
        errorCode = 27;
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    public JsonManagerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.httpStatusCode = -1;
        errorCode = 27;
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    /**
     * Codes 31, 29 and 0 get their own text, because the table in getDescriptionByCode would give
     * "Unknown Error ID" for them.
     */
    public JsonManagerException(String detailMessage, SpecialType type) {
        super(detailMessage);
        this.httpStatusCode = -1;
        switch (type) {
            case NOT_CONNECTED:
                errorCode = 31;
                description = "Not connected to internet";
                break;
            case AUTHENTICATE_ERROR:
                errorCode = 5;
                description = getDescriptionByCode(errorCode);
                break;
            case CONNECTION_TIMEOUT:
                errorCode = 29;
                description = "Communication Timeout";
                break;
            case INITALIZE_ERROR:
                errorCode = 0;
                description = "CMSSManager initialization was not completed";
                break;
            default:
                errorCode = 27;
                description = getDescriptionByCode(errorCode);
                break;
        }
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    /**
     * Only 401 and 500 have their own codes, e.g. 404 gives code 27 and "Unknown Error ID".
     */
    public JsonManagerException(String detailMessage, int httpStatusCode) {
        super(detailMessage);
        this.httpStatusCode = httpStatusCode;
        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorCode = 5;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorCode = 2;
                break;
            default:
                errorCode = 27;
        }
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpStatusCode);
    }

    /**
     * No detail message is passed, so super.getMessage() is null, and getMessage relies on the
     * summary instead. For example, status 403 with server code 3 gives
     * "JsonManagerException{httpStatusCode=403, body='…', errorCode='3', description='Request was
     * denied due to restrictions on the server'}".
     */
    public JsonManagerException(int responseCode, ErrorResponse errorResponse) {
        this.httpStatusCode = responseCode;
        this.body = errorResponse.toString();
        this.errorCode = errorResponse.getErrorCode();
        description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpStatusCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        if (httpStatusCode == -1) {
            return super.getMessage();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("JsonManagerException");
        sb.append("{httpStatusCode=").append(httpStatusCode);
        if (this.body != null) {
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

    /**
     * Any code outside 2 to 15, including 27, falls through to "Unknown Error ID".
     */
    private String getDescriptionByCode(int id) {
        switch (id) {
            case 2:
                return "Some unknown error occurred on the server";
            case 3:
                return "Request was denied due to restrictions on the server";
            case 4:
                return "During additional entity addon system discovered that the identity is in use by other user";
            case 5:
                return "Request should be authenticated";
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
            case 27:
            default:
                return "Unknown Error ID";
        }
    }
}
