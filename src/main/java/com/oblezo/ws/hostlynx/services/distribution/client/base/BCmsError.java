/*
 * Holds a CMS manager's last error as immutable data: a text and an optional failure reason.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * The last error of a CMS manager: a text and, when the server gave one, its failure reason. The
 * one-argument constructor leaves the reason null.
 */
public class BCmsError
{
    private final String                  error;
    /**
     * Null when the error was built without a reason.
     */
    private final OperationFailureReasons failureReason;

    public BCmsError(String error)
    {
        // Delegates to the two-argument constructor, so the reason is null.
        this(error, null);
    }

    public BCmsError(String error, OperationFailureReasons failureReason)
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
        // Labels itself CmsError, without the B prefix of the class name.
        return "CmsError{" + "error='" + error + '\'' + ", failureReason=" + failureReason + '}';
    }
}
