/*
 * Holds an error message with an optional failure reason; both fields are final and set once in a
 * constructor, and toString renders both.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class CmsError {

    private final String error;
    private final OperationFailureReasons failureReason;

    public CmsError(String error) {
        // Passing null here means getFailureReason returns null for errors built with this
        // constructor, so callers must check it.
        this(error, null);
    }

    public CmsError(String error, OperationFailureReasons failureReason) {
        this.error = error;
        this.failureReason = failureReason;
    }

    public String getError() {
        return error;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    @Override
    public String toString() {
        return "CmsError{" +
            "error='" + error + '\'' +
            ", failureReason=" + failureReason +
            '}';
    }

}
