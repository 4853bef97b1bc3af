/*
 * Result of a list-set operation, made of a result string, an int type, summary counts and
 * per-contact entries.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpListSetResult
{
    public String	             result;
    public int	                 type;
    public AcNlpListSetResultSummary summary;
    public AcNlpListSetResultContact[] contacts;
}
