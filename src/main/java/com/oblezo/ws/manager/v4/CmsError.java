/*
 * Immutable pair of an error message and an optional failure reason, both fixed in a constructor
 * and only read afterwards.
 */
package com.oblezo.ws.manager.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class CmsError {
    private final String error;
    private final OperationFailureReasons failureReason;

    /**
     * Leaves the failure reason null, so getFailureReason callers must handle its absence.
     */
    public CmsError(String error) {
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
}
