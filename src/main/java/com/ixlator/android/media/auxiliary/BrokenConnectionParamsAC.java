package com.ixlator.android.media.auxiliary;

/**
 * Broken connection detection parameters; passed to setBrokenConnection and filled in by
 * getBrokenConnection.
 */
public class BrokenConnectionParamsAC
{
    /**
     * Seconds without received RTP after which the broken connection callback is raised.
     */
    public int BrokenConnectionTimeoutSec;
}
