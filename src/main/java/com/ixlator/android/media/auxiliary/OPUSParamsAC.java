/*
 * A plain holder of public fields that nothing here checks, so values must already be in range
 * before SetOPUSConfig; ptime limits are in milliseconds and bitRate is in bits per second.
 */
package com.ixlator.android.media.auxiliary;

/**
 * OPUS encoder configuration of a channel; passed to SetOPUSConfig and filled in by GetOPUSConfig.
 * Fields have no initialisers, so Java defaults apply until set.
 */
public class OPUSParamsAC
{
    /**
     * An OpusApplication value.
     */
    public int application;
    /**
     * Target bit rate in bits per second.
     */
    public int bitRate;
    /**
     * An OpusBandwidth value, 0 narrowband to 4 fullband.
     */
    public int maxBandWidth;
    /**
     * Constant bit rate when true, variable otherwise.
     */
    public boolean cbr;
    /**
     * Opus encoder complexity; the codec accepts 0 to 10, where higher values spend more CPU for
     * better quality.
     */
    public int complexity;
    /**
     * In-band forward error correction.
     */
    public boolean inbandFEC;
    /**
     * An OpusChannels value.
     */
    public int forcedChannels;
    /**
     * Largest and smallest packet time in milliseconds the channel may send.
     */
    public int maxPtime;
    public int minPtime;
}
