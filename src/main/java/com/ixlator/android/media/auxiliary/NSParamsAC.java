package com.ixlator.android.media.auxiliary;

/**
 * Noise suppression parameters; passed to SetTxNS and setRxNS, and filled in by the matching get
 * calls.
 */
public class NSParamsAC
{
    /**
     * Suppression level, one of the NS_Level values (0 low to 3 very high).
     */
    public int NsLevel;
}
