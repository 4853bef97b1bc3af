/*
 * Groups voice enhancement settings as public fields with Java defaults, false for flags and zero
 * for ints, which callers assign directly. Nothing here checks that minimums stay below maximums.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Class VoiceEnhancementParamsAC.
 */

public class VoiceEnhancementParamsAC {

    public boolean EncoderBitrateControlEnable;
    public int MinBitrate;
    public int MaxBitrate;
    public int InitialBitrate;
    public int MinPacketFramesize;
    public int MaxPacketFramesize;
    public boolean SilenceCompressionControlEnable;
    public int MaxFecLevel;
    public boolean RtcpFeedbackEnable;
    /**
     * Stores a plain int; EnumsAC.VoiceEnhancementRTCPFeedbackMode.getValue yields the ints 0 or
     * 1.
     */
    public int RTCPFeedbackMode;
    public int MaxRemoteBandwidth;
    public int MinRemoteBandwidth;
    public int InitialRemoteBandwidth;
    public int MaxTMMBRTransmissionRate;
    public int HeaderSize;
    /**
     * Stores a plain int; EnumsAC.VoiceEnhancementOveruseFactor.getValue yields the ints 0 to 5.
     */
    public int OveruseFactor;

}
