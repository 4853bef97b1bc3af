/*
 * Holds an error message together with an optional OperationFailureReasons value, and neither can
 * change after construction; the one-argument constructor leaves the reason null.
 */
package com.oblezo.ws.manager.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class CmsError
{
    private final String                      error;
    private final OperationFailureReasons failureReason;

    public CmsError(String error)
    {
        this(error, null);
    }

    public CmsError(String error, OperationFailureReasons failureReason)
    {
        this.error = error;
        this.failureReason = failureReason;
    }

    public String getError()
    {
        return error;
    }

    public OperationFailureReasons getFailureReason()
    {
        return failureReason;
    }

    @Override
    public String toString()
    {
        // Null fields print as the text null, so new CmsError("x") gives CmsError{error='x',
        // failureReason=null}.
        return "CmsError{" + "error='" + error + '\'' + ", failureReason=" + failureReason + '}';
    }
}
