/*
 * Counts per status level. @SerializedName binds the JSON keys ok, warning, critical and overflow
 * to the Count fields, so renaming a field leaves the JSON unchanged.
 */
package com.ixlator.android.media.acnlp.data;

import com.google.gson.annotations.SerializedName;

public class AcNlpListSetResultSummaryStatus
{
    @SerializedName("ok")
    public int okCount;

    @SerializedName("warning")
    public int warningCount;

    @SerializedName("critical")
    public int criticalCount;

    @SerializedName("overflow")
    public int overflowCount;
}
