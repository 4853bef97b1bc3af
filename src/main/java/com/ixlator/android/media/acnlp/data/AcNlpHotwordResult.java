/*
 * Carries hotword output as a list of strings, which is null until assigned.
 */
package com.ixlator.android.media.acnlp.data;

import java.util.ArrayList;

public class AcNlpHotwordResult
{
    public ArrayList<String> results;
}
