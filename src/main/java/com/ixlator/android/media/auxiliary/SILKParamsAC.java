/*
 * The fields have no initialisers, so a new instance has FEC off and both rates at 0 until they
 * are set or GetSILKConfig fills them.
 */
package com.ixlator.android.media.auxiliary;

/**
 * SILK encoder configuration of a channel; passed to SetSILKConfig and filled in by GetSILKConfig.
 */
public class SILKParamsAC
{
    public boolean ForwardErrorCorrectionEnable;
    /**
     * Internal sampling rate of the encoder in Hz, e.g. 8000 for SILK narrowband.
     */
    public int EncoderInternalSamplingRate;
    /**
     * Largest average bit rate in bits per second.
     */
    public int MaxAverageBitrate;
}
