/*
 * Callers fill the fields and Gson serializes them; type is written only through setType and has
 * no getter, and it should hold one of the two constants below; path and raw are public and set
 * directly.
 */
package com.ixlator.android.media.acnlp.data;

import com.google.gson.annotations.Expose;

/**
 * One contact grammar of a list set: a private list carries the contacts themselves in raw, an
 * enterprise list carries the path of the list file installed with its resource pack. Only the
 * Expose-marked fields take part when Gson is set to require the annotation.
 */
public class AcNlpContactList
{
    /**
     * Grammar types, the same numbers as the ASR flags in AcNlpApi.
     */
    public static final int ASR_TYPE_PRIVATE = 2;
    public static final int ASR_TYPE_ENTERPRISE = 4;

    @Expose
    private int type;
    @Expose
    public String path;
    @Expose
    public AcNlpRawList raw;

    public void setType(int type)
    {
        this.type = type;
    }
}
