package com.ixlator.android.media.auxiliary;

/**
 * Multi-level redundancy parameters; passed to SetMLRedundancy and filled in by GetMLRedundancy.
 * Channel -1 reads the engine-level defaults.
 */
public class MLRParamsAC
{
    /**
     * Number of earlier frames repeated in each packet; 0 sends no redundancy.
     */
    public int RedundancyLevel;

    /**
     * RTP payload type of the redundancy (RED) encoding.
     */
    public int MLRPayloadType;
}
