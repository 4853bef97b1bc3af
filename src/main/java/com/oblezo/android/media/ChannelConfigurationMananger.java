/*
 * Fills a ChannelConfiguration for the media engine from the negotiated SDP codec (UsingCodec) and
 * the CMS codec list. setCodecs builds the shared AudioCodec and picks the transport profile. It
 * then hands G729, SILK and OPUS to codec setters. The SILK and OPUS setters fetch voice
 * enhancement defaults from the engine, apply matching CMS entries through setCodecConfiguration
 * and setRtpFeedbackMode, and merge fmtp parameters. setDtmf, setRedundancy and setSrtp each fill
 * their own part of the same chConf. A CMS redundancy level is applied only if setRedundancy has
 * already placed a configuration in chConf before setCodecs runs.
 */
package com.oblezo.android.media;

import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.service.AudioCodec;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.MVSRTPParams;
import com.oblezo.android.media.service.OpusCodecConfiguration;
import com.oblezo.android.media.service.RedundancyConfiguration;
import com.oblezo.android.media.service.SilkCodecConfiguration;
import com.oblezo.android.media.service.VoiceEnhancementConfiguration;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecEntry;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OpusFmtpParam;
import com.oblezo.sdp.util.UsingCodec;

import java.util.List;

/**
 * Fill out the Channel configuration from CMS and SDP to meet Media Stack
 * application
 * 
 */

public class ChannelConfigurationMananger {

  private static final String TAG = "ChannelConfMan";

  public enum RTPFeedBackMode {
    DISABLED, RTCP_EXT, TMMBR;
  }

  /**
   * Set the Codec configuration to ChannelConfiguration
   * 
   * @param chConf
   * @param usingCodec
   */
  public static void setCodecs(ChannelConfiguration chConf,
      UsingCodec usingCodec) {
    // Set VAD to enable to simlify codec set method
    chConf.vadcng = PicoUtils
        .getStringBoolean(R.string.setVADStatus_enable);
    // The MIME string selects the codec setter below by case-sensitive substring match, so a MIME
    // that matches none of them gets only the common AudioCodec.
    String codec = usingCodec.getMime();
    AudioCodec audioCodec = new AudioCodec();
    audioCodec.ptime = usingCodec.getSendPTime();
    audioCodec.codecMIME = usingCodec.getMime();
    audioCodec.codecPt = usingCodec.getSendPt();
    audioCodec.localPort = usingCodec.getLocalPort();
    audioCodec.remoteHost = usingCodec.getRemoteHost();
    audioCodec.remotePort = usingCodec.getRemotePort();

    // Two flags select one of four profiles, with crypto adding the S. For example, isAvpf true
    // with isCrypto false gives AVPF, and both false give AVP.
    if (usingCodec.isAvpf() && usingCodec.isCrypto()) {
      audioCodec.codecType = AudioCodec.CodecType.SAVPF;
    }
    else if (usingCodec.isAvpf() && !usingCodec.isCrypto()) {
      audioCodec.codecType = AudioCodec.CodecType.AVPF;
    }
    else if (!usingCodec.isAvpf() && usingCodec.isCrypto()) {
      audioCodec.codecType = AudioCodec.CodecType.SAVP;
    }
    else {
      audioCodec.codecType = AudioCodec.CodecType.AVP;
    }

    // Set common codec info
    chConf.audioCodec = audioCodec;

    // Set codec-specific extended info
    try {
      // The catch below swallows any exception from these setters, including a RemoteException
      // from the engine service. In that case chConf may be left partly filled, with audioCodec
      // already assigned.
      if (codec.contains("G729")) {
        setG729(chConf, usingCodec);
        Log.d(TAG, "Setting VAD to "
            + chConf.vadcng + "  with G729");
      }
      else if (codec.contains("SILK")) {
        setSilk(chConf, usingCodec);
      }
      else if (codec.contains("OPUS")) {
        setOpus(chConf, usingCodec);
        Log.d(TAG, "Setting VAD to "
            + chConf.vadcng + "  with OPUS");
      }
      // Add support for other codecs here
    }
    catch (Exception e) {
      Log.e(TAG, "Oops, codec error: "
          + codec, e);
      return;
    }

  }

  /**
   * Fill out the Dtmf Info to ChannelConfiguration
   * 
   * @param chConf
   * @param usingCodec
   */
  public static void setDtmf(ChannelConfiguration chConf,
      UsingCodec usingCodec) {
    // With a negotiated DTMF codec, DTMF goes out of band on its send payload type. Without one it
    // is sent in band, and payload type 101 is set regardless.
    AudioCodec localCodec = new AudioCodec();
    if (usingCodec != null) {
      localCodec.codecPt = usingCodec.getSendPt();
      localCodec.dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;
    }
    else {
      localCodec.codecPt = 101;
      localCodec.dtmfMode = EnumsAC.DtmfMode.INBAND;
    }
    chConf.dtmfCodec = localCodec;

  }

  /**
   * Fill out the Redundancy info to ChannelConfiguration
   * 
   * @param chConf
   * @param usingCodec
   */
  public static void setRedundancy(ChannelConfiguration chConf,
      UsingCodec usingCodec) {
    // Defaults come from the engine with argument -1, and only their payload type is replaced by
    // the negotiated send payload type. A null usingCodec clears any earlier redundancy setting.
    if (usingCodec != null) {

      try {
        MLRParamsAC localMlr = AudioEngineACAdapter
            .getRedundancyConfiguration(-1);
        Log.d(TAG, "Default redundancy level"
            + localMlr.RedundancyLevel);
        Log.d(TAG, "Default redundancy pt"
            + localMlr.MLRPayloadType);
        chConf.redundancyConfiguration = new RedundancyConfiguration(localMlr);

      }
      catch (Exception e) {
        Log.d(TAG, "oops" + e.getMessage());
      }

      chConf.redundancyConfiguration.MLRPayloadType = usingCodec.getSendPt();
    }
    else {
      chConf.redundancyConfiguration = null;
    }
  }

  /**
   * Fill out the G729 parameter setting for ChannelConfiguration
   * 
   * @param chConf
   * @param usingCodec
   */
  private static void setG729(ChannelConfiguration chConf,
      UsingCodec usingCodec) {
    // annexb=no in either the local or the remote fmtp turns VAD/CNG off. A null fmtp counts as no
    // restriction, so local null with remote "annexb=yes" keeps VAD/CNG on.
    String remoteFmtpString = usingCodec.getRemoteFmtp();
    String localFmtpString = usingCodec.getLocalFmtp();
    if ((localFmtpString != null && localFmtpString.contains("annexb=no"))
        || (remoteFmtpString != null && remoteFmtpString
            .contains("annexb=no"))) {
      chConf.vadcng = false;
    }
    else {
      chConf.vadcng = true;
    }
  }

  /**
   * Fill out the SRTP info to ChannelConfiguration
   * 
   * @param chConf
   * @param usingCodec
   */
  public static boolean setSrtp(ChannelConfiguration chConf,
      UsingCodec usingCodec) {
    // Returns true only when setSRTP builds both directions' parameters. A call without crypto
    // returns false and leaves the SRTP fields of chConf untouched.
    if (usingCodec.isCrypto()) {
      return setSRTP(chConf, usingCodec);
    }
    return false;
  }

  private static void setSilk(ChannelConfiguration chConf,
      UsingCodec usingCodec) throws RemoteException {
    // -1 marks a bitrate that neither the fmtp nor CMS supplied.
    int localMaxbitrate = -1;
    int maxBitrate = -1;
    boolean codecControl = false;
    SilkCodecConfiguration silkCodecConfiguration = new SilkCodecConfiguration();
    // Voice enhancement defaults must be in chConf before the CMS loop, because
    // setCodecConfiguration and setRtpFeedbackMode write into them.
    try {
      chConf.voiceEnhancementConfiguration = new VoiceEnhancementConfiguration(
          AudioEngineACAdapter.getVoiceEnhancementParamsAC(-1));
    }
    catch (Exception e) {
      Log.d(TAG, "oops" + e.getMessage());
    }
    List<CodecEntry> codecList = MVPhoneCommands.getCodecsFromCMS();
    // Every CMS entry whose payload type equals the send payload type is applied. If several
    // match, the last one decides codecControl, and maxBitrate keeps the last value that is not
    // -1.
    for (CodecEntry codecEntry : codecList) {
      if (codecEntry.getPayloadType().intValue() == usingCodec.getSendPt()) {
        codecControl = codecEntry.getCodecControl();
        Log.d(TAG, "CMMS configuration -> Codec control :"
            + codecControl);
        if (codecEntry.getMaxBitrate() != -1) {
          maxBitrate = codecEntry.getMaxBitrate();
          Log.d(TAG, "CMMS configuration ->maxBitrate :"
              + maxBitrate);
        }
        setCodecConfiguration(chConf, codecEntry);
      }
    }
    if (usingCodec.getRemoteFmtp() == null
        || usingCodec.getRemoteFmtp().equals("")) {
    }
    else {
      // Parses fmtp such as "maxaveragebitrate=20000; usedtx=1": pieces are split on ';' and
      // trimmed, and only pieces with exactly one '=' are read. That example gives localMaxbitrate
      // 20000 and vadcng true. A value that is not an integer is ignored and the earlier value
      // stays.
      String[] remoteCodecParamList = usingCodec.getRemoteFmtp().split(";");
      for (int i = 0; i < remoteCodecParamList.length; i++) {
        String codecParam = remoteCodecParamList[i].trim();
        String[] pair = codecParam.split("=");
        if (pair.length == 2) {
          String name = pair[0];
          String value = pair[1];
          if ("maxaveragebitrate".equals(name)) {
            try {
              localMaxbitrate = Integer.parseInt(value);
              Log.d(TAG,
                  "Fmtp for codec requires maxaveragebitrate, setting it to: "
                      + localMaxbitrate);
            }
            catch (Throwable e) {
            }
          }
          if ("usedtx".equals(name)) {
            try {
              int vad = Integer.parseInt(value);
              Log.d(TAG,
                  "Fmtp for codec requires usedtx, setting vad to: " + vad);
              chConf.vadcng = (vad == 1);
            }
            catch (Throwable e) {
            }
          }

        }
      }
    }

    // With codec control, the SILK-specific configuration is dropped, and the CMS maximum and the
    // VAD setting move into voice enhancement, whose encoder bitrate control is switched on.
    if (codecControl) {
      chConf.silkCodecConfiguration = null;
      chConf.voiceEnhancementConfiguration.EncoderBitrateControlEnable = true;
      chConf.voiceEnhancementConfiguration.MaxBitrate = maxBitrate;
      chConf.voiceEnhancementConfiguration.SilenceCompressionControlEnable = chConf.vadcng;
    }
    else {
      // Without codec control, SILK samples internally at the negotiated clock rate with FEC off,
      // and voice enhancement's bitrate control is switched off.
      silkCodecConfiguration.EncoderInternalSamplingRate = usingCodec
          .getClockRate();
      silkCodecConfiguration.ForwardErrorCorrectionEnable = false;
      // The fmtp limit wins only when it is set and below the CMS maximum. Fmtp 20000 with CMS
      // 30000 gives 20000, and fmtp 40000 gives 30000. With CMS at -1 neither branch applies, so
      // MaxAverageBitrate keeps its default.
      if (localMaxbitrate != -1 && localMaxbitrate < maxBitrate) {
        silkCodecConfiguration.MaxAverageBitrate = localMaxbitrate;
      }
      else if (maxBitrate != -1) {
        silkCodecConfiguration.MaxAverageBitrate = maxBitrate;
      }
      chConf.silkCodecConfiguration = silkCodecConfiguration;
      chConf.voiceEnhancementConfiguration.EncoderBitrateControlEnable = false;
    }
  }

  private static void setCodecConfiguration(ChannelConfiguration chConf,
      CodecEntry codecEntry) {
    // A CMS value of -1 in any of these fields leaves the engine default in place.
    if (codecEntry.getMaxFecLevel() != -1)
      chConf.voiceEnhancementConfiguration.MaxFecLevel = codecEntry
          .getMaxFecLevel();
    // Needs chConf.redundancyConfiguration from an earlier setRedundancy call; without it the CMS
    // redundancy level is not applied.
    if (codecEntry.getRedundancyLevel() != -1 && chConf.redundancyConfiguration != null)
      chConf.redundancyConfiguration.RedundancyLevel = codecEntry
          .getRedundancyLevel();
    if (codecEntry.getInitialBitrate() != -1)
      chConf.voiceEnhancementConfiguration.InitialBitrate = codecEntry
          .getInitialBitrate();
    if (codecEntry.getMinBitrate() != -1)
      chConf.voiceEnhancementConfiguration.MinBitrate = codecEntry
          .getMinBitrate();
    setRtpFeedbackMode(chConf, codecEntry.getRTPFeedback());
  }

  private static void setRtpFeedbackMode(ChannelConfiguration chConf,
      CodecEntry.RTP_FEEDBACK rtpFeedBack) {
    // Every branch writes into voiceEnhancementConfiguration, so that configuration must already
    // exist.
    switch (rtpFeedBack) {
    case NONE:
      chConf.voiceEnhancementConfiguration.RtcpFeedbackEnable = false;
      chConf.voiceEnhancementConfiguration.RTCPFeedbackMode = EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_EXTENSION
          .getValue();
      break;
    case RTCP:
      chConf.voiceEnhancementConfiguration.RtcpFeedbackEnable = true;
      chConf.voiceEnhancementConfiguration.RTCPFeedbackMode = EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_EXTENSION
          .getValue();
      break;
    case TMMBR:
      chConf.voiceEnhancementConfiguration.RtcpFeedbackEnable = true;
      chConf.voiceEnhancementConfiguration.RTCPFeedbackMode = EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_TMMBR
          .getValue();
      // TMMBR also writes smaxpr on the AudioCodec, so chConf.audioCodec must already be assigned;
      // setCodecs does this before calling the codec setters.
      chConf.audioCodec.smaxpr = 50;
      break;
    default:
      break;
    }
  }

  /**
   * Set SRTP configuration for SRTP-enable calll
   * 
   * @param chConf
   * @param usingCodec
   */
  private static boolean setSRTP(ChannelConfiguration chConf,
      UsingCodec usingCodec) {
    if (usingCodec == null) {
      Log.d(TAG, "crypto is not set");
      return false;
    }
    if (usingCodec.isCrypto()) {
      if (usingCodec.getCryptoLocal() == null
          || usingCodec.getCryptoLocal().getKeyParam() == null) {
        Log.d(TAG, "local crypto is not set");
        return false;
      }
      if (usingCodec.getCryptoRemote() == null
          || usingCodec.getCryptoRemote().getKeyParam() == null) {
        Log.d(TAG, "remote crypto is not set");
        return false;
      }

      // Digest sizes are in bytes: an 80-bit tag gives 80 / 8 = 10 and a 32-bit tag gives 4.
      // Suites not listed fall to 0. F8 and unknown suites return false before anything is written
      // to chConf.
      int localSrtpDigestSize = 0;

      int remoteSrtpDigestSize = 0;
      byte[] localKey = usingCodec.getCryptoLocal().getKeyParam()
          .getKeySaltBytes();
      byte[] remoteKey = usingCodec.getCryptoRemote().getKeyParam()
          .getKeySaltBytes();
      switch (usingCodec.getCryptoLocal().getSuite()) {
      case AES_CM_128_HMAC_SHA1_80:
        localSrtpDigestSize = 80 / 8;
        break;
      case F8_128_HMAC_SHA1_80:
        Log.e(TAG, "Unknown local SRTP encryption: F8_128_HMAC_SHA1_80 ");
        return false;
      case AES_CM_128_HMAC_SHA1_32:
        localSrtpDigestSize = 32 / 8;
        break;
      case UNKNOWN_SUITE:
        Log.e(TAG, "Unknown local SRTP encryption: UNKNOWN_SUITE ");
        return false;
      default:
        localSrtpDigestSize = 0;
        break;
      }

      switch (usingCodec.getCryptoRemote().getSuite()) {
      case AES_CM_128_HMAC_SHA1_80:
        remoteSrtpDigestSize = 80 / 8;
        break;
      case F8_128_HMAC_SHA1_80:
        Log.e(TAG, "Unknown remote SRTP encryption: F8_128_HMAC_SHA1_80 ");
        return false;
      case AES_CM_128_HMAC_SHA1_32:
        remoteSrtpDigestSize = 32 / 8;
        break;
      case UNKNOWN_SUITE:
        Log.e(TAG, "Unknown remote SRTP encryption: UNKNOWN_SUITE ");
        return false;
      default:
        remoteSrtpDigestSize = 0;
        break;
      }

      usingCodec.getCryptoLocal().getKeyParam().getLifetime();

      usingCodec.getCryptoRemote().getKeyParam().getLifetime();

      MVSRTPParams inboundParam = new MVSRTPParams();
      // Each byte is masked with 0xFF so its char holds 0 to 255. For example, a byte of -1
      // becomes 255 instead of sign-extending to 0xFFFF.
      char[] keyChar = new char[localKey.length];
      for (int i = 0; i < localKey.length; i++) {
        keyChar[i] = (char) (localKey[i] & 0xFF);
      }
      // Local key material configures the inbound parameters, and remote key material configures
      // the outbound ones.
      inboundParam.key = keyChar;
      inboundParam.DigestSize = localSrtpDigestSize;
      // 32-bit tags disable RTCP authentication
      if (localSrtpDigestSize == 4)
        inboundParam.RTCPAuthentication = false;
      else
        inboundParam.RTCPAuthentication = true;
      inboundParam.RTCPEncryption = true;
      inboundParam.RTPAuthentication = true;
      inboundParam.RTPEncryption = true;
      inboundParam.SSRTP = false;
      inboundParam.KeyDerivationRatePower = 0;

      Log.d("BBB", "remoteKey.length = "
          + remoteKey.length);

      char[] remoteKeyChar = new char[remoteKey.length];
      for (int i = 0; i < remoteKey.length; i++) {
        remoteKeyChar[i] = (char) (remoteKey[i] & 0xFF);
      }

      // Outbound settings mirror the inbound ones, using the remote key and the remote suite's
      // digest size.
      MVSRTPParams outboundParam = new MVSRTPParams();
      outboundParam.key = remoteKeyChar;
      outboundParam.DigestSize = remoteSrtpDigestSize;
      outboundParam.DigestSize = remoteSrtpDigestSize;
      if (remoteSrtpDigestSize == 4)
        outboundParam.RTCPAuthentication = false;
      else
        outboundParam.RTCPAuthentication = true;
      outboundParam.RTCPEncryption = true;
      outboundParam.RTPAuthentication = true;
      outboundParam.RTPEncryption = true;
      outboundParam.SSRTP = false;
      outboundParam.KeyDerivationRatePower = 0;

      Log.d("BBB", "local srtp in mbphonecommands: "
          + inboundParam.toString());
      Log.d("BBB", "remote srtp in mbphonecommands: "
          + outboundParam.toString());
      // Both directions are assigned only after every check has passed, so a false return leaves
      // any earlier SRTP settings in chConf unchanged.
      chConf.inMVSRTPParams = inboundParam;
      chConf.outMVSRTPParams = outboundParam;

      return true;
    }
    Log.d(TAG, "crypto is not set");
    return false;
  }

  private static void setOpus(ChannelConfiguration chConf,
      UsingCodec usingCodec) throws RemoteException {
    boolean codecControl = false;
    int maxBitrate = -1;
    // As in setSilk, the defaults must be in place before the CMS loop writes into them.
    try {
      chConf.voiceEnhancementConfiguration = new VoiceEnhancementConfiguration(
          AudioEngineACAdapter.getVoiceEnhancementParamsAC(-1));
    }
    catch (Exception e) {
      Log.d(TAG, "oops" + e.getMessage());
    }
    List<CodecEntry> codecList = MVPhoneCommands.getCodecsFromCMS();
    for (CodecEntry codecEntry : codecList) {
      if (codecEntry.getPayloadType().intValue() == usingCodec.getSendPt()) {
        codecControl = codecEntry.getCodecControl();
        Log.d(TAG, "CMMS configuration -> Codec control :"
            + codecControl);
        if (codecEntry.getMaxBitrate() != -1) {
          maxBitrate = codecEntry.getMaxBitrate();
          Log.d(TAG, "CMMS configuration ->maxBitrate :"
              + maxBitrate);
        }
        setCodecConfiguration(chConf, codecEntry);
      }
    }

    String remoteFmtpString = usingCodec.getRemoteFmtp();
    OpusFmtpParam remoteFmtpParam = new OpusFmtpParam(remoteFmtpString);
    String localFmtpString = usingCodec.getLocalFmtp();
    OpusFmtpParam localFmtpParam = new OpusFmtpParam(localFmtpString);

    // The smaller maxplaybackrate of the two sides decides the MIME. Local 16000 with remote 48000
    // gives 16000, which selects OPUS_WB: below 16000 is NB, below 24000 is WB, and anything
    // higher is SWB.
    OpusFmtpParam finalFmtpParam = remoteFmtpParam;
    if (localFmtpParam.maxplaybackrate < remoteFmtpParam.maxplaybackrate)
      finalFmtpParam = localFmtpParam;

    // set codec mime type
    if (finalFmtpParam.maxplaybackrate < 16000)
      chConf.audioCodec.codecMIME = "OPUS_NB";
    else if (finalFmtpParam.maxplaybackrate < 24000)
      chConf.audioCodec.codecMIME = "OPUS_WB";
    else
      chConf.audioCodec.codecMIME = "OPUS_SWB";
    Log.d(TAG, "Opus mime to be used: "
        + chConf.audioCodec.codecMIME);

    // The engine service supplies the base Opus configuration. A RemoteException here propagates
    // to setCodecs, which logs it.
    OpusCodecConfiguration opusCodecConfiguration = AudioEngineConnection
        .getService().getOpusCodecConfiguration(0);

    // The same minimum is mapped to a bandwidth index 0 to 4 with inclusive bounds: 16000 gives 2,
    // 24000 gives 3 and 48000 gives 4.
    int maxplaybackrate = remoteFmtpParam.maxplaybackrate;
    if (localFmtpParam.maxplaybackrate < remoteFmtpParam.maxplaybackrate)
      maxplaybackrate = localFmtpParam.maxplaybackrate;
    // The remote maxaveragebitrate is used only when it is below the CMS maximum; remote 24000
    // with CMS 32000 gives 24000. With CMS at -1 no bitrate is set, and the service value stays.
    if (remoteFmtpParam.maxaveragebitrate != -1
        && remoteFmtpParam.maxaveragebitrate < maxBitrate) {
      opusCodecConfiguration.bitRate = remoteFmtpParam.maxaveragebitrate;
    }
    else if (maxBitrate != -1) {
      opusCodecConfiguration.bitRate = maxBitrate;
    }
    if (maxplaybackrate <= 8000)
      opusCodecConfiguration.maxBandWidth = 0;
    else if (maxplaybackrate <= 12000)
      opusCodecConfiguration.maxBandWidth = 1;
    else if (maxplaybackrate <= 16000)
      opusCodecConfiguration.maxBandWidth = 2;
    else if (maxplaybackrate <= 24000)
      opusCodecConfiguration.maxBandWidth = 3;
    else
      opusCodecConfiguration.maxBandWidth = 4;

    // Only the remote fmtp is consulted here. A negative value is skipped, which leaves the
    // service default, or for usedtx the current vadcng, unchanged.
    if (remoteFmtpParam.cbr >= 0)
      opusCodecConfiguration.cbr = (remoteFmtpParam.cbr == 1) ? true : false;

    if (remoteFmtpParam.useinbandfec >= 0)
      opusCodecConfiguration.inbandFEC = (remoteFmtpParam.useinbandfec == 1) ? true
          : false;

    if (remoteFmtpParam.usedtx >= 0)
      chConf.vadcng = (remoteFmtpParam.usedtx == 1) ? true : false;

    // As in setSilk, codec control moves bitrate and silence-compression control into voice
    // enhancement, and no Opus-specific configuration is sent.
    if (codecControl) {
      Log.d(TAG,
          "Codec control enabled, set opusCodecConfiguration to null");
      chConf.opusCodecConfiguration = null;
      chConf.voiceEnhancementConfiguration.EncoderBitrateControlEnable = true;
      chConf.voiceEnhancementConfiguration.MaxBitrate = maxBitrate;
      chConf.voiceEnhancementConfiguration.SilenceCompressionControlEnable = chConf.vadcng;
    }
    else {
      Log.d(TAG,
          "Codec control disabled, set EncoderBitrateControlEnable to false");
      chConf.opusCodecConfiguration = opusCodecConfiguration;
      chConf.voiceEnhancementConfiguration.EncoderBitrateControlEnable = false;
    }
  }
}
