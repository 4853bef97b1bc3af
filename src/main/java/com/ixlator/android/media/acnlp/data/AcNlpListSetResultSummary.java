/*
 * Holds counts of total, invalid and unhandled contacts, plus a breakdown by status.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpListSetResultSummary
{
    public int total;
    public int invalid;
    public int unhandled;
    public AcNlpListSetResultSummaryStatus status;
}
