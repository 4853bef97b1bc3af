/*
 * Gson data holder pairing a user string with contact lists; only @Expose fields are kept when
 * Gson is set to require that annotation.
 */
package com.ixlator.android.media.acnlp.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class AcNlpContactLists
{
    private static final String TAG = "AcNlpContactsList";
    @Expose
    public String user;
    @Expose
    public List<AcNlpContactList> grammars = new ArrayList<AcNlpContactList>();
}
