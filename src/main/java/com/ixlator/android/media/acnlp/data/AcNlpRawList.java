/*
 * Gson container for a list of contact objects, included when @Expose filtering is on.
 */
package com.ixlator.android.media.acnlp.data;

import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.google.gson.annotations.Expose;

import java.util.List;

public class AcNlpRawList
{
    @Expose
    public List<VREBaseContactObject> contacts;
}
