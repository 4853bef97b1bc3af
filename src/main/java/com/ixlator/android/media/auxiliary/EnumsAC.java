/*
 * Groups nested enums that map named options to fixed integer codes, each constant keeping its
 * code in a final field that getValue returns. Every code here equals the constant's position in
 * its enum, but because the value is passed explicitly, reordering or inserting constants would
 * not change existing codes. MixOption, RecordLocation and FileType store their codes as short
 * after a narrowing cast, while the other enums keep int. Nothing here converts a code back to a
 * constant, so any reverse lookup has to be written elsewhere.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Class EnumsAC.
 */
public class EnumsAC {

    /**
     * Two feedback modes with codes 0 and 1; getValue returns the explicit code, which matches the
     * ordinal only because of the current declaration order.
     */
    public enum VoiceEnhancementRTCPFeedbackMode {
        VOICE_ENHANCEMENT_RTCP_TMMBR(0),
        VOICE_ENHANCEMENT_RTCP_EXTENSION(1);

        /**
         * Final and set once by the constructor, so a constant's code cannot change at run time.
         */
        private final int value;

        VoiceEnhancementRTCPFeedbackMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * DEFAULT takes code 0, and the five named levels follow from MOST at 1 down to LEAST at 5.
     */
    public enum VoiceEnhancementOveruseFactor {
        VOICE_ENHANCEMENT_OVERUSE_DEFAULT(0),
        VOICE_ENHANCEMENT_OVERUSE_MOST(1),
        VOICE_ENHANCEMENT_OVERUSE_HIGH(2),
        VOICE_ENHANCEMENT_OVERUSE_MEDIUM(3),
        VOICE_ENHANCEMENT_OVERUSE_LOW(4),
        VOICE_ENHANCEMENT_OVERUSE_LEAST(5);

        private final int value;

        VoiceEnhancementOveruseFactor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * AUTO is code 0, ahead of the forced mono (1) and stereo (2) settings.
     */
    public enum OpusChannels {
        OPUS_FORCED_CHANNELS_AUTO(0),
        OPUS_FORCED_CHANNELS_MONO(1),
        OPUS_FORCED_CHANNELS_STEREO(2);

        private final int value;

        OpusChannels(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes rise in declared order from NARROWBAND at 0 to FULLBAND at 4.
     */
    public enum OpusBandwidth {
        OPUS_BANDWIDTH_NARROWBAND(0),
        OPUS_BANDWIDTH_MEDIUMBAND(1),
        OPUS_BANDWIDTH_WIDEBAND(2),
        OPUS_BANDWIDTH_SUPERWIDEBAND(3),
        OPUS_BANDWIDTH_FULLBAND(4);

        private final int value;

        OpusBandwidth(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Three application types coded 0 to 2, with VOIP first at 0.
     */
    public enum OpusApplication {
        OPUS_APPLICATION_VOIP(0),
        OPUS_APPLICATION_AUDIO(1),
        OPUS_APPLICATION_RESTRICTED_LOWDELAY(2);

        private final int value;

        OpusApplication(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum audioRouteState.
     */
    public enum audioRouteState {
        /**
         * The three concrete routes take codes 0 to 2.
         */
        AUDIO_ROUTE_RECEIVER(0),
        AUDIO_ROUTE_SPEAKER(1),
        AUDIO_ROUTE_BT(2),
	    /**
	     * UNDEFINED comes last with code 3, after the concrete routes.
	     */
	    AUDIO_ROUTE_UNDEFINED(3);
        private final int value;

        audioRouteState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum audioInterruptionState.
     */
    public enum audioInterruptionState {
        /**
         * Codes 0 and 1 mark the start and the end of an interruption.
         */
        BEGIN_INTERRUPTION(0),
        END_INTERRUPTION(1);

        private final int value;

        audioInterruptionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum audioManagementMode.
     */
    public enum audioManagementMode {
        /**
         * SLAVE is 0 and MASTER is 1.
         */
        VE_AUDIO_SLAVE(0),
        VE_AUDIO_MASTER(1);

        private final int value;

        audioManagementMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum MixOption.
     */
    public enum MixOption {
        /**
         * Four mix choices coded 0 to 3, each fetched as a short.
         */
        MUTE_VOICE(0),
        MIX_WITH_VOICE(1),
        WHISPER_VOICE(2),
        WHISPER_FILE(3);

        private final short value;

        MixOption(int value) {
            // The cast keeps every declared value (0 to 3) unchanged, but an argument outside the
            // short range would wrap; for example, 40000 would become -25536.
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The enum RecordLocation.
     */
    public enum RecordLocation {
        /**
         * Thirty-seven capture points coded 0 to 36 without gaps. MIC is 0, TX points run 1 to 16,
         * RX points 17 to 27, then playout, call, five dynamic streams, and the two LPF points at
         * 35 and 36.
         */
        RECORD_MIC(0),
        RECORD_TX_RC_OUT(1),
        RECORD_TX_ANA_OUT_H_BAND(2),
        RECORD_TX_ANA_OUT_L_BAND(3),
        RECORD_TX_AEC_OUT_H_BAND(4),
        RECORD_TX_AEC_OUT_L_BAND(5),
        RECORD_TX_NS_OUT_H_BAND(6),
        RECORD_TX_NS_OUT_L_BAND(7),
        RECORD_TX_AGC_OUT_H_BAND(8),
        RECORD_TX_AGC_OUT_L_BAND(9),
        RECORD_TX_SYN_OUT(10),
        RECORD_TX_MIXER_IN(11),
        RECORD_TX_NB_ENC_IN(12),
        RECORD_TX_WB_ENC_IN(13),
        RECORD_TX_SILK_ENC_IN(14),
        RECORD_TX_OPUS_ENC_IN(15),
        RECORD_TX_RTP(16),
        RECORD_RX_RTP(17),
        RECORD_RX_DEC_OUT(18),
        RECORD_RX_LPF_OUT(19),
        RECORD_RX_ANA_OUT_H_BAND(20),
        RECORD_RX_ANA_OUT_L_BAND(21),
        RECORD_RX_NS_OUT_H_BAND(22),
        RECORD_RX_NS_OUT_L_BAND(23),
        RECORD_RX_AGC_OUT_H_BAND(24),
        RECORD_RX_AGC_OUT_L_BAND(25),
        RECORD_RX_SYN_OUT(26),
        RECORD_RX_RC_IN(27),
        RECORD_PLAYOUT(28),
        RECORD_CALL(29),
        RECORD_DYNAMIC_16KHZ_STREAM(30),
        RECORD_DYNAMIC_32KHZ_STREAM_1(31),
        RECORD_DYNAMIC_32KHZ_STREAM_2(32),
        RECORD_DYNAMIC_8KHZ_STREAM_1(33),
        RECORD_DYNAMIC_8KHZ_STREAM_2(34),
        RECORD_MIC_LPF(35),
        RECORD_PLAYOUT_LPF(36);

        private final short value;

        RecordLocation(int value) {
            // Same narrowing cast as MixOption; the largest code, 36, fits a short unchanged.
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The enum FileType.
     */
    public enum FileType {
        /**
         * Twenty codes, 0 to 19: six raw PCM rates, six WAVE PCM rates, three A-law and three
         * mu-law WAVE rates, then BIN and WAV.
         */
        PCM_8k_16bit(0),
        PCM_16k_16bit(1),
        PCM_24K_16bit(2),
        PCM_32k_16bit(3),
        PCM_44_1k_16bit(4),
        PCM_48k_16bit(5),
        WAVE_PCM_8k_16bit(6),
        WAVE_PCM_16k_16bit(7),
        WAVE_PCM_24k_16bit(8),
        WAVE_PCM_32k_16bit(9),
        WAVE_PCM_44_1k_16bit(10),
        WAVE_PCM_48k_16bit(11),
        WAVE_ALAW_8k_8bit(12),
        WAVE_ALAW_16k_8bit(13),
        WAVE_ALAW_32k_8bit(14),
        WAVE_MULAW_8k_8bit(15),
        WAVE_MULAW_16k_8bit(16),
        WAVE_MULAW_32k_8bit(17),
        BIN(18),
        WAV(19);

        private final short value;

        FileType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The enum DtmfMode.
     */
    public enum DtmfMode {
        /**
         * OUTOFBAND is 0 and INBAND is 1.
         */
        OUTOFBAND(0),
        INBAND(1);

        private final int value;

        DtmfMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum HoldMode.
     */
    public enum HoldMode {
        /**
         * Codes 0 to 3 run from holding both directions, through send-only and receive-only, to
         * inactive.
         */
        HOLD_SND_AND_RCV(0),
        HOLD_SND_ONLY(1),
        HOLD_RCV_ONLY(2),
        HOLD_INACTIVE(3);

        private final int value;

        HoldMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum NS_Level.
     */
    public enum NS_Level {
        /**
         * Suppression grows with the code, from LOW at 0 to VERY_HIGH at 3.
         */
        NS_LOW_SUPPRESSION(0),
        NS_MODERATE_SUPRESSION(1),
        NS_HIGH_SUPPRESSION(2),
        NS_VERY_HIGH_SUPPRESSION(3);

        private final int value;

        NS_Level(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum CodecControl.
     */
    public enum CodecControl {
        /**
         * MANUAL is 0 and AUTO is 1.
         */
        CODEC_CONTROL_MANUAL(0),
        CODEC_CONTROL_AUTO(1);

        private final int value;

        CodecControl(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum LogMethod.
     */
    public enum LogMethod {
        /**
         * The combined method has its own code, 2, rather than being an OR of console 0 and file
         * 1; that OR would give 1, which is the file-only code.
         */
        AC_LOG_METHOD_CONSOLE(0),
        AC_LOG_METHOD_FILE(1),
        AC_LOG_METHOD_CONSOLE_AND_FILE(2);

        private final int value;

        LogMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The enum LogLevel.
     */
    public enum LogLevel {
        /**
         * Verbosity grows with the code, from NONE at 0 to VERBOSE at 6, so getValue results can
         * be compared numerically against a threshold.
         */
        AC_LOG_LEVEL_NONE(0),
        AC_LOG_LEVEL_ASSERT(1),
        AC_LOG_LEVEL_ERROR(2),
        AC_LOG_LEVEL_WARN(3),
        AC_LOG_LEVEL_INFO(4),
        AC_LOG_LEVEL_DEBUG(5),
        AC_LOG_LEVEL_VERBOSE(6);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
