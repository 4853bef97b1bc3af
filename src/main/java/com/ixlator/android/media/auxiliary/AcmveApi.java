/*
 * Exposes the audio engine as a flat set of static calls. Every method hands its arguments
 * unchanged to a matching static method of AudioEngineAC and returns that method's int result
 * without inspecting it, so status codes, validation and any filling of caller-supplied parameter
 * objects all happen in the engine. The only state held here is the version banner, which both
 * init paths print through the engine's general print before starting it. Ten methods are
 * synchronized and share the class monitor, which serializes them against each other but not
 * against the unsynchronized calls: channel creation and destruction, termination, route,
 * Bluetooth, loudspeaker and relative RX volume.
 */
package com.ixlator.android.media.auxiliary;

import android.content.Context;

import com.ixlator.android.media.AGCModeAC;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;

/**
 * Holds no instance state; every member is static, so the class is used without creating an
 * instance.
 */
public class AcmveApi 
{

	/**
	 * Public, static and not final, so the banner that init and initExtended log is whatever this
	 * field holds at the moment either of them runs.
	 */
	public static String version   =		 "**** ACMVE - Auxiliary\t3.22.2.4 ****";
	
	/**
	 * Turns an int status returned by any method in this class into text; the mapping lives
	 * entirely in AudioEngineAC.
	 */
	public static String ErrorCodeToString(int inError){
			return	AudioEngineAC.ErrorCodeToString(inError);
	}
	//General functions
	public static int init(Context context){		
		// Logs the banner at level 4 before the engine starts, so the version line appears even if
		// initialization then fails; new String passes a distinct copy of the banner to the print
		// call.
		AudioEngineAC.nGeneralPrint(new String(version), 4);
		// Returns the engine's init status unchanged; callers can pass it to ErrorCodeToString for
		// readable text.
		return	AudioEngineAC.init(context);
	}
	/**
     * Initialize the Audio Engine with extended configuration
     *
     */
	public static int initExtended(EngineConfigurationParamsAC engineConfigParams){		
		// Same banner and level as init, so either start path leaves the same version line in the
		// log.
		AudioEngineAC.nGeneralPrint(new String(version), 4);
		// The auxiliary data is read from the configuration object and passed as its own argument.
		// A null engineConfigParams therefore throws NullPointerException here, after the banner
		// has printed but before the engine is called.
		return	AudioEngineAC.initExtended(engineConfigParams, engineConfigParams.auxData);
	}
	/**
	 * Holds the AcmveApi class lock, so it can't run while a channel is being created or destroyed
	 * or while a route, Bluetooth, loudspeaker or relative volume call is in progress.
	 */
	public synchronized static int  terminate(){ 	
		return	AudioEngineAC.terminate();
	}
	//Audio channel functions
	public synchronized static int  createAudioChannel(Integer lineID){ 	
		return	AudioEngineAC.createAudioChannel(lineID);
	}
	/**
	 * Takes a plain int line id, unlike creation, and holds the same class lock as creation and
	 * termination.
	 */
	public synchronized static int  destroyAudioChannel(int lineID){ 		
		return	AudioEngineAC.destroyAudioChannel(lineID);
	}
	/**
	 * The AddressAC is handed over as it is; this layer neither reads nor checks its host, ports
	 * or TOS byte.
	 */
	public static int  setLocalAddress(int lineID, AddressAC localAddress){ 	
		return	AudioEngineAC.setLocalAddress(lineID, localAddress);
	}
	/**
	 * The caller supplies the AddressAC instance and the engine receives that same reference;
	 * nothing is allocated here.
	 */
	public static int  getLocalAddress(int lineID, AddressAC localAddress){ 	
		return	AudioEngineAC.getLocalAddress(lineID, localAddress);
	}
	public static int  setRemoteAddress(int lineID, AddressAC remoteAddress){ 	
		return	AudioEngineAC.setRemoteAddress(lineID, remoteAddress);
	}
	public static int  getRemoteAddress(int lineID, AddressAC remoteAddress){ 	
		return	AudioEngineAC.getRemoteAddress(lineID, remoteAddress);
	}
	/**
	 * The RTCP mode is a plain int passed through unchecked; its allowed values are defined by the
	 * engine.
	 */
	public static int enableRTCP(int lineID, int  rtcpMode){
		return	AudioEngineAC.enableRTCP(lineID,  rtcpMode);
	}
	/**
	 * The Integer holder is passed by reference to the engine; this method itself returns only the
	 * engine's status.
	 */
	public static int getRTCPMode(int lineID, Integer rtcpMode){
		return	AudioEngineAC.getRTCPMode(lineID,  rtcpMode);		
	}
	/**
	 * Works on a single line, while startPlayAndRecord and startAudioRecording below take no line
	 * id and so apply engine-wide.
	 */
	public static int  startAudioChannel(int lineID){ 		 	
		return	AudioEngineAC.startAudioChannel(lineID);
	}
	public static int  stopAudioChannel(int lineID){ 		
		return	AudioEngineAC.stopAudioChannel(lineID);
	}
	public static int  startSendAndReceive(int lineID){ 		
		return	AudioEngineAC.startSendAndReceive(lineID);
	}
	public static int  stopSendAndReceive(int lineID){ 		
		return	AudioEngineAC.stopSendAndReceive(lineID);
	}	
	public static int  startPlayAndRecord(){ 		
		return	AudioEngineAC.startPlayAndRecord();
	}
	public static int  stopPlayAndRecord(){ 
		return	AudioEngineAC.stopPlayAndRecord();
	}
	public static int  startAudioRecording(){ 		
		return	AudioEngineAC.startAudioRecording();
	}
	public static int  stopAudioRecording(){ 		
		return	AudioEngineAC.stopAudioRecording();
	}
	/**
	 * Forwards to SetLogLevel, whose name differs only in case; the params object is passed
	 * unchanged, as it is for GetLogLevel.
	 */
	public static int  setLogLevel(LogLevelParamsAC logLevelParams){ 		
		return	AudioEngineAC.SetLogLevel(logLevelParams);
	}
	public static int  getLogLevel(LogLevelParamsAC logLevelParams){ 		
		return	AudioEngineAC.GetLogLevel(logLevelParams);
	}
	/**
	 * The hold mode is an EnumsAC.HoldMode constant, while the matching getter reports it through
	 * an Integer holder instead of the enum type.
	 */
	public static int  holdAudioChannel(int lineID, EnumsAC.HoldMode holdMode){ 		
		return	AudioEngineAC.holdAudioChannel(lineID, holdMode);
	}
	public static int  getHoldAudioChannelMode(int lineID, Integer holdMode){ 		
		return	AudioEngineAC.getHoldAudioChannelMode(lineID, holdMode);
	}
	/**
	 * confMode is a primitive boolean here, whereas getConference takes a Boolean object alongside
	 * the same ConferenceParamsAC type.
	 */
	public static int  setConference(int lineID, boolean confMode, ConferenceParamsAC conferenceParams){ 		
		return	AudioEngineAC.setConference(lineID, confMode, conferenceParams);
	}
	public static int  getConference(int lineID, Boolean confMode, ConferenceParamsAC conferenceParams){ 		
		return	AudioEngineAC.getConference(lineID, confMode, conferenceParams);
	}
	/**
	 * Takes one CodecAC; its MIME name, payload type and packet time reach the engine untouched by
	 * this layer.
	 */
	public static int  setRecvAudioCodecList(int lineID, CodecAC recvCodecList){ 		
		return	AudioEngineAC.setRecvAudioCodecList(lineID, recvCodecList);
	}
	public static int  getRecvAudioCodec(int lineID, CodecAC recvCodec){ 		
		return	AudioEngineAC.getRecvAudioCodec(lineID, recvCodec);
	}
	public static int  setSendAudioCodec(int lineID, CodecAC sendCodec){ 		
		return	AudioEngineAC.setSendAudioCodec(lineID, sendCodec);
	}
	public static int  getSendAudioCodec(int lineID, CodecAC sendCodec){ 		
		return	AudioEngineAC.getSendAudioCodec(lineID, sendCodec);
	}	
	/**
	 * Sets control with an EnumsAC.CodecControl value but reads it back through an Integer holder
	 * in getCodecControl.
	 */
	public static int  setCodecControl(int lineID, EnumsAC.CodecControl codecControl){ 		
		return	AudioEngineAC.setCodecControl(lineID, codecControl);
	}
	public static int  getCodecControl(int lineID, Integer codecControl){ 		
		return	AudioEngineAC.getCodecControl(lineID, codecControl);	
	}
	public static int  setVoiceEnhancement(int lineID, VoiceEnhancementParamsAC voiceEnhancementParams){ 		
		return	AudioEngineAC.setVoiceEnhancement(lineID, voiceEnhancementParams);
	}
	public static int  getVoiceEnhancement(int lineID, VoiceEnhancementParamsAC voiceEnhancementParams){ 		
		return	AudioEngineAC.getVoiceEnhancement(lineID, voiceEnhancementParams);
	}
	/**
	 * RTA, SILK and OPUS configuration each pair a Set and a Get on a per-line params object, all
	 * passed straight to the identically named engine methods.
	 */
	public static int  SetRTAConfig(int lineID, RTAParamsAC rtaParams){ 		
		return	AudioEngineAC.SetRTAConfig(lineID, rtaParams);
	}
	public static int  GetRTAConfig(int lineID, RTAParamsAC rtaParams){ 		
		return	AudioEngineAC.GetRTAConfig(lineID, rtaParams);
	}
	public static int  SetSILKConfig(int lineID, SILKParamsAC silkParams){ 		
		return	AudioEngineAC.SetSILKConfig(lineID, silkParams);
	}
	public static int  GetSILKConfig(int lineID, SILKParamsAC silkParams){ 		
		return	AudioEngineAC.GetSILKConfig(lineID, silkParams);
	}
	/**
	 * The redundancy level is a plain int passed through without a range check here.
	 */
	public static int  SetSILKRedundancyLevel(int lineID, int silkRedundancyLevel){ 		
		return	AudioEngineAC.SetSILKRedundancyLevel(lineID, silkRedundancyLevel);
	}
	public static int  GetSILKRedundancyLevel(int lineID, int silkRedundancyLevel){ 		
		return	AudioEngineAC.GetSILKRedundancyLevel(lineID, silkRedundancyLevel);
	}
	public static int  SetOPUSConfig(int lineID, OPUSParamsAC opusParams){ 		
		return	AudioEngineAC.SetOPUSConfig(lineID, opusParams);
	}
	public static int  GetOPUSConfig(int lineID, OPUSParamsAC opusParams){ 		
		return	AudioEngineAC.GetOPUSConfig(lineID, opusParams);
	}	
	/**
	 * The enable flag and the params travel together in one call; the params object goes to the
	 * engine even when the flag is false.
	 */
	public static int  setBrokenConnection(int lineID, boolean brokenConnectionEnable, BrokenConnectionParamsAC brokenConnectionParams) { 		
		return	AudioEngineAC.setBrokenConnection(lineID, brokenConnectionEnable, brokenConnectionParams);
	}
	public static int  getBrokenConnection(int lineID, Boolean brokenConnectionEnable, BrokenConnectionParamsAC	brokenConnectionParams) { 		
		return	AudioEngineAC.getBrokenConnection(lineID, brokenConnectionEnable,brokenConnectionParams );
	}	
	/**
	 * Registration is global: no lineID is taken, unlike the per-line broken connection settings
	 * above.
	 */
	public static int  registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC brokenConnectionWrapperCallback){ 		
		return	AudioEngineAC.registerBrokenConnectionWrapperCallback(brokenConnectionWrapperCallback);
	}	
	/**
	 * Takes no argument, so it names no particular callback; which registration it clears is left
	 * to the engine.
	 */
	public static int  removeBrokenConnectionWrapperCallback(){ 		
		return	AudioEngineAC.removeBrokenConnectionWrapperCallback();		
	}
	/**
	 * Passes the caller's buffer and size unchanged, with no check here that packetSize fits
	 * within p_data; the RTCP variant below does the same.
	 */
	public static int  ReceivedRTPPacket(int lineID,  byte[] p_data, int packetSize){ 		
		return	AudioEngineAC.ReceivedRTPPacket(lineID, p_data, packetSize);		
	}
	public static int  ReceivedRTCPPacket(int lineID,  byte[] p_data, int packetSize){ 		
		return	AudioEngineAC.ReceivedRTCPPacket(lineID, p_data, packetSize);		
	}
	/**
	 * Unlike every other callback registration in this class, this one is per line and has its own
	 * per-line deregistration.
	 */
	public static int  RegisterExternalTransportWrapperCallback(int lineID, ExternalTransportWrapperCallbackAC externalTransportWrapperCallback){ 		
		return	AudioEngineAC.RegisterExternalTransportWrapperCallback(lineID, externalTransportWrapperCallback);		
	}
	public static int  DeRegisterExternalTransportWrapperCallback(int lineID){ 		
		return	AudioEngineAC.DeRegisterExternalTransportWrapperCallback(lineID);
	}
	/**
	 * Takes the transaction id as an Integer object, while the later ICE calls take it as an int;
	 * the host address and socket params objects are forwarded as given.
	 */
	public static int  setICETransaction(int lineID, Integer transactionID,  TransportAddressAC nominatedHostAddress, SocketParamsAC iceSocketParams, boolean iceModeEnable){
		return	AudioEngineAC.setICETransaction(lineID, transactionID, nominatedHostAddress, iceSocketParams, iceModeEnable);		
	}		
	/**
	 * The ICE message payload is a short array, not bytes, with its length passed separately and
	 * unchecked here.
	 */
	public static int  sendICEMessage(int lineID, int transactionID,  short[] p_data, int length){ 		
		return	AudioEngineAC.sendICEMessage(lineID, transactionID,  p_data, length);		
	}
	public static int  setICECandidate(int lineID, int transactionID,  int majorCandType){ 		
		return	AudioEngineAC.setICECandidate(lineID, transactionID,  majorCandType);		
	}
	/**
	 * keepSilent is forwarded as a plain flag; its effect on closing is decided by the engine.
	 */
	public static int  closeICETransaction(int lineID, int transactionID,  boolean keepSilent){ 		
		return	AudioEngineAC.closeICETransaction(lineID, transactionID, keepSilent);		
	}
	public static int  registerICEWrapperCallback(ICEWrapperCallbackAC iceWrapperCallback){ 		
		return	AudioEngineAC.registerICEWrapperCallback(iceWrapperCallback);		
	}
	public static int  removeICEWrapperCallback(){ 		
		return	AudioEngineAC.removeICEWrapperCallback();		
	}
	/**
	 * Engine-wide setting with no line id; the mode is an EnumsAC.audioManagementMode constant.
	 */
	public static int  setAudioManagementMode(EnumsAC.audioManagementMode mode){ 		
		return	AudioEngineAC.setAudioManagementMode(mode);		
	}
	/**
	 * Hands the caller's interruption state to the engine; registering a callback for
	 * interruptions is a separate pair of methods below.
	 */
	public static int  audioInterruptionNotifier(EnumsAC.audioInterruptionState audioInterruptionNotifier){ 		
		return	AudioEngineAC.audioInterruptionNotifier(audioInterruptionNotifier);		
	}
	public static int  registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC audioInterruptionWrapperCallback){ 		
		return	AudioEngineAC.registerAudioInterruptionWrapperCallback(audioInterruptionWrapperCallback);		
	}
	public static int  removeAudioInterruptionWrapperCallback(){ 		
		return	AudioEngineAC.removeAudioInterruptionWrapperCallback();		
	}
	public static int  registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC audioRoutesWrapperCallback){ 		
		return	AudioEngineAC.registerAudioRoutesWrapperCallback(audioRoutesWrapperCallback);		
	}
	public static int  removeAudioRoutesWrapperCallback(){ 		
		return	AudioEngineAC.removeAudioRoutesWrapperCallback();		
	}
	/**
	 * Route set and get hold the class lock, so a route change can't interleave with Bluetooth or
	 * loudspeaker changes, channel setup or termination.
	 */
	public synchronized static int  setAudioRoute(EnumsAC.audioRouteState audioRoute){ 		
		return	AudioEngineAC.setAudioRoute(audioRoute);		
	}
	/**
	 * The route comes back through an Integer holder rather than as an EnumsAC.audioRouteState
	 * value.
	 */
	public synchronized static int  getAudioRoute(Integer audioRoute){ 		
		return	AudioEngineAC.getAudioRoute(audioRoute);		
	}
	public static int  registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallback){ 		
		return	AudioEngineAC.registerAudioRouteChangeWrapperCallback(audioRouteChangeWrapperCallback);		
	}
	public static int  removeAudioRouteChangeWrapperCallback(){ 		
		return	AudioEngineAC.removeAudioRouteChangeWrapperCallback();		
	}
	public static int  registerAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC audioStateChangeWrapperCallback){ 		
		return	AudioEngineAC.registerAudioStateChangeWrapperCallback(audioStateChangeWrapperCallback);		
	}
	public static int  removeAudioStateChangeWrapperCallback(){ 		
		return	AudioEngineAC.removeAudioStateChangeWrapperCallback();		
	}	
	/**
	 * Per-line mute; the boolean mode goes straight through, and getMuteAudioState reads it back
	 * through a Boolean holder.
	 */
	public static int  muteAudio(int lineID, boolean mode){ 		
		return	AudioEngineAC.muteAudio(lineID, mode);		
	}
	public static int  getMuteAudioState(int lineID, Boolean mute){ 		
		return	AudioEngineAC.getMuteAudioState(lineID, mute);		
	}
	/**
	 * Maps the plain TX volume name onto the engine's digital TX volume, which is separate from
	 * the analog RX volume calls further down.
	 */
	public static int  setVolumeTX(int inVolume){ 		
		return	AudioEngineAC.setDigitalVolumeTX(inVolume);		
	}
	public static int  getVolumeTX(Integer pVolume){ 		
		return	AudioEngineAC.getDigitalVolumeTX(pVolume);		
	}
	/**
	 * Likewise maps the RX volume onto the engine's digital RX volume.
	 */
	public static int  setVolumeRX(int inVolume){ 		
		return	AudioEngineAC.setDigitalVolumeRX(inVolume);		
	}
	public static int  getVolumeRX(Integer pVolume){ 		
		return	AudioEngineAC.getDigitalVolumeRX(pVolume);		
	}
	public static int  SetAnalogVolumeRX(int volume){ 		
		return	AudioEngineAC.SetAnalogVolumeRX(volume);		
	}
	public static int  GetAnalogVolumeRX(Integer pVolume){ 		
		return	AudioEngineAC.GetAnalogVolumeRX(pVolume);		
	}
	/**
	 * The maximum analog RX volume is exchanged through the caller's Integer holder; the return
	 * value is only the engine's status.
	 */
	public static int  GetMaxAnalogVolumeRX(Integer pVolume){ 		
		return	AudioEngineAC.GetMaxAnalogVolumeRX(pVolume);		
	}
	/**
	 * The only volume call that holds the class lock; the relative amount is forwarded without
	 * bounds checking here.
	 */
	public synchronized static int  SetRelativeVolumeRX(int inVolume){
		return	AudioEngineAC.SetRelativeVolumeRX(inVolume);
	}
	public static int  setAnalogVolumeUIFlag(boolean volumeUIFlag){ 		
		return	AudioEngineAC.setAnalogVolumeUIFlag(volumeUIFlag);		
	}
	/**
	 * Bluetooth and loudspeaker set and get share the class lock with the route methods, so these
	 * output switches are serialized against each other.
	 */
	public synchronized static int  setBluetooth(boolean inEnable){ 		
		return	AudioEngineAC.setBluetooth(inEnable);
	}
	public synchronized static int  getBluetooth(Boolean isSpeaker){ 		
		return	AudioEngineAC.getBluetooth(isSpeaker);
	}
	public synchronized static int  setLoudspeaker(boolean inEnable){ 		
		return	AudioEngineAC.setLoudspeaker(inEnable);
	}
	public synchronized static int  getLoudspeakerMode(Boolean isSpeaker){ 		
		return	AudioEngineAC.getLoudspeakerMode(isSpeaker);
	}
	public static int  setToneFeedback(int lineID, boolean toneFeedback){ 
		 return	AudioEngineAC.setToneFeedback(lineID, toneFeedback);
	}
	/**
	 * duration is forwarded as an int; its unit and limits are set by the engine.
	 */
	public static int  setToneSendMode(int lineID, EnumsAC.DtmfMode dtmfMode, int duration){ 		
		return	AudioEngineAC.setToneSendMode(lineID, dtmfMode, duration);
	}
	/**
	 * toneType is a plain int rather than an enum, and this layer doesn't validate it.
	 */
	public static int  sendTone(int lineID, int toneType, int duration){ 		
		return	AudioEngineAC.sendTone(lineID, toneType, duration);
	}
	public static int  stopSendTone(int lineID){ 		
		return	AudioEngineAC.stopSendTone(lineID);
	}
	/**
	 * Has no line id, unlike sendTone, so it isn't tied to a channel.
	 */
	public static int  playTone(int toneType,int duration){ 		
		return	AudioEngineAC.playTone(toneType, duration);
	}
	public static int  stopPlayTone(){ 		
		return	AudioEngineAC.stopPlayTone();
	}
	public static int  registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC endOfFileWrapperCallback){ 		
		return	AudioEngineAC.registerEndOfFileWrapperCallback(endOfFileWrapperCallback);
	}
	public static int  removeEndOfFileWrapperCallback(){ 		
		return	AudioEngineAC.removeEndOfFileWrapperCallback();
	}
	/**
	 * File name, type, mix option and loop count are forwarded unchanged; what a zero or negative
	 * loop count means is up to the engine.
	 */
	public static int  playFile(String fileName, EnumsAC.FileType playFileType, EnumsAC.MixOption microphoneMixOption, int numberOfLoops){ 		
		return	AudioEngineAC.playFile(fileName, playFileType, microphoneMixOption, numberOfLoops);
	}
	public static int  pausePlayFile(boolean playFilepause){ 		
		return	AudioEngineAC.pausePlayFile(playFilepause);
	}
	public static int  stopPlayFile(){ 		
		return	AudioEngineAC.stopPlayFile();
	}
	/**
	 * Active status comes back through a Boolean holder, while the int result is the engine's
	 * status.
	 */
	public static int  isPlayFileActive(Boolean active){ 		
		return	AudioEngineAC.isPlayFileActive(active);
	}
	/**
	 * Line-bound counterpart of playFile, taking the same file arguments plus lineID.
	 */
	public static int  sendFile(int lineID, String fileName, EnumsAC.FileType playFileType, EnumsAC.MixOption microphoneMixOption, int numberOfLoops){ 		
		return	AudioEngineAC.sendFile(lineID, fileName, playFileType, microphoneMixOption, numberOfLoops);
	}	
	public static int  pauseSendFile(int lineID, boolean sendFilepause){ 		
		return	AudioEngineAC.pauseSendFile(lineID, sendFilepause);
	}
	public static int  stopSendFile(int lineID){ 		
		return	AudioEngineAC.stopSendFile(lineID);
	}
	public static int  isSendFileActive(int lineID, Boolean active){ 		
		return	AudioEngineAC.isSendFileActive(lineID, active);
	}
	public static int  startDebugRecording(DebugRecordingParamsAC debugRecordingParams){ 		
		return	AudioEngineAC.startDebugRecording(debugRecordingParams);
	}
	/**
	 * Stops by line and an int recording type, while starting takes a single params object.
	 */
	public static int  stopDebugRecording(int lineID,  int debugRecordingType){ 		
		return	AudioEngineAC.stopDebugRecording(lineID,  debugRecordingType);
	}
	public static int  startRecordingCall(RecordingParamsAC recordingParams){ 		
		return	AudioEngineAC.startRecordingCall(recordingParams);
	}
	public static int  stopRecordingCall(){ 		
		return	AudioEngineAC.stopRecordingCall();
	}
	/**
	 * Here the mix option is a plain int, whereas playFile and sendFile take an EnumsAC.MixOption.
	 */
	public static int  startRecordingPlayout(String fileName, EnumsAC.FileType fileType, int microphoneMixOption, int numberOfLoops){ 		
		return	AudioEngineAC.startRecordingPlayout(fileName, fileType, microphoneMixOption, numberOfLoops);
	}
	public static int  stopRecordingPlayout(){ 		
		return	AudioEngineAC.stopRecordingPlayout();
	}
	public static int  startRecordingMicrophone(String fileName, EnumsAC.FileType fileType, int microphoneMixOption, int numberOfLoops){ 		
		return	AudioEngineAC.startRecordingMicrophone(fileName, fileType, microphoneMixOption, numberOfLoops);
	}
	public static int  stopRecordingMicrophone(){ 		
		return	AudioEngineAC.stopRecordingMicrophone();
	}
	/**
	 * RTP recording is per line and per direction and takes the file type as an int rather than
	 * EnumsAC.FileType.
	 */
	public static int startRecordingRxRTP(int lineID, String fileName, int fileType){
		return	AudioEngineAC.startRecordingRxRTP(lineID, fileName, fileType);
	}
	public static int stopRecordingRxRTP(int lineID){
		return	AudioEngineAC.stopRecordingRxRTP(lineID);
	}
	public static int startRecordingTxRTP(int lineID, String fileName, int fileType){
		return	AudioEngineAC.startRecordingTxRTP(lineID, fileName, fileType);
	}
	public static int stopRecordingTxRTP(int lineID){
		return	AudioEngineAC.stopRecordingTxRTP(lineID);
	}
	/**
	 * The params array is passed as given; this layer neither copies nor checks it.
	 */
	public static int startRecordingCallData(String fileName, String[] params){ 		
		return	AudioEngineAC.startRecordingCallData(fileName, params);
	}
	public static int stopRecordingCallData(){
		return	AudioEngineAC.stopRecordingCallData();
	}
	/**
	 * TX and RX SRTP are set and stopped independently per line, each with its own SRTPParamsAC.
	 */
	public static int  SetTxSRTP(int lineID, SRTPParamsAC srtpParams){ 		
		return	AudioEngineAC.SetTxSRTP(lineID, srtpParams);
	}
	public static int  SetRxSRTP(int lineID, SRTPParamsAC srtpParams){ 		
		return	AudioEngineAC.SetRxSRTP(lineID, srtpParams);
	}
	public static int  StopTxSRTP(int lineID){ 		
		return	AudioEngineAC.StopTxSRTP(lineID);
	}
	public static int  StopRxSRTP(int lineID){ 		
		return	AudioEngineAC.StopRxSRTP(lineID);
	}
	/**
	 * Echo canceller settings take no line id, so they apply engine-wide; ECParamsAC comes from
	 * the parent media package.
	 */
	public static int setEC(boolean ecEnable, ECParamsAC ecParams){
		return	AudioEngineAC.setEC(ecEnable, ecParams);
	}
	public static int getEC(Boolean ecEnable, ECParamsAC ecParams){
		return	AudioEngineAC.getEC(ecEnable, ecParams);
	}
    /**
     * VAD is set per line, unlike EC.
     */
    public static int setVad(int lineID, boolean vadEnable, VADParamsAC vadParams){ 		
		return	AudioEngineAC.setVad(lineID, vadEnable, vadParams);
	}
	public static int getVad(int lineID, Boolean vadEnable, VADParamsAC vadParams){ 		
		return	AudioEngineAC.getVad(lineID,  vadEnable, vadParams);
	}
	/**
	 * TX AGC is engine-wide while RX AGC below takes a line id; AGCModeAC comes from the parent
	 * package, whereas AGCParamsAC for the config calls lives in this package.
	 */
	public static int setTxAGC(boolean agcTxEnable,  AGCModeAC agcTxMode){
		return	AudioEngineAC.setTxAGC( agcTxEnable,  agcTxMode);	
	}
	public static int getTxAGC(Boolean agcTxEnable, AGCModeAC agcTxMode){
		return	AudioEngineAC.getTxAGC( agcTxEnable,  agcTxMode);
	}
	public static int setRxAGC(int lineID, boolean agcRxEnable, AGCModeAC agcRxMode){
		return	AudioEngineAC.setRxAGC(lineID, agcRxEnable,  agcRxMode);
	}
	public static int getRxAGC(int lineID, Boolean agcRxEnable, AGCModeAC agcRxMode){
		return	AudioEngineAC.getRxAGC( lineID, agcRxEnable,  agcRxMode);	
	}
	/**
	 * AGCParamsAC sets TargetEnergy to 19 on construction, so an instance passed here untouched
	 * sends 19.
	 */
	public static int setTxAGCConfig( AGCParamsAC agcParams){
		return	AudioEngineAC.setTxAGCConfig(agcParams);
	}
	public static int getTxAGCConfig(AGCParamsAC agcParams){
		return	AudioEngineAC.getTxAGCConfig(agcParams);
	}
	/**
	 * Uses the same AGCParamsAC type as the TX config, plus a line id.
	 */
	public static int setRxAGCConfig(int lineID, AGCParamsAC agcParams){
		return	AudioEngineAC.setRxAGCConfig(lineID, agcParams);
	}
	public static int getRxAGCConfig(int lineID, AGCParamsAC agcParams){
		return	AudioEngineAC.getRxAGCConfig(lineID, agcParams);
	}
	public static int  setAJB(int lineID, AJBParamsAC ajbParams){ 		
		return	AudioEngineAC.setAJB(lineID, ajbParams);
	}	
	public static int  getAJB(int lineID, AJBParamsAC ajbParams){ 		
		return	AudioEngineAC.getAJB(lineID, ajbParams);
	}
	public static int  SetMLRedundancy(int lineID, MLRParamsAC mlrParams){ 		
		return	AudioEngineAC.SetMLRedundancy(lineID, mlrParams);
	}
	public static int GetMLRedundancy(int lineID, MLRParamsAC mlrParams){ 		
		return	AudioEngineAC.GetMLRedundancy(lineID, mlrParams);		
	}	
	/**
	 * Capitalized here but forwards to the engine's lower-case setTxNS.
	 */
	public static int  SetTxNS(boolean txNSEnable, NSParamsAC nsParams){ 		
		return	AudioEngineAC.setTxNS(txNSEnable, nsParams);
	}
	/**
	 * lineID is the last argument in the RX noise suppression calls, unlike most per-line methods
	 * where it comes first.
	 */
	public static int  setRxNS(boolean rxNSEnable, NSParamsAC nsParams, int lineID){ 		
		return	AudioEngineAC.setRxNS(rxNSEnable, nsParams, lineID);
	}
	public static int  getTxNS(Boolean txNSEnable, NSParamsAC nsParams){ 		
		return	AudioEngineAC.getTxNS( txNSEnable,nsParams);
	}
	public static int  getRxNS(Boolean rxNSEnable, NSParamsAC nsParams, int lineID){ 		
		return	AudioEngineAC.getRxNS(rxNSEnable,  nsParams, lineID);
	}
	/**
	 * TX JB is toggled per line by a single flag with no params object.
	 */
	public static int  setTxJB(int lineID, boolean txJBEnable){ 		
		return	AudioEngineAC.setTxJB(lineID,  txJBEnable);
	}
	public static int  getTxJB(int lineID, Boolean txJBEnable){ 		
		return	AudioEngineAC.getTxJB(lineID,  txJBEnable);
	}
	public static int  setQoSStatus(int lineID, boolean qosStatusEnable){ 		
		return	AudioEngineAC.setQoSStatus(lineID, qosStatusEnable);
	}
	/**
	 * Enabling takes a boolean, but reading back uses an Integer holder.
	 */
	public static int getQoSStatus(int lineID, Integer qosStatusEnable){
		return	AudioEngineAC.getQoSStatus(lineID, qosStatusEnable);
	}
	/**
	 * packetLossLevels is forwarded as the caller's array with its length unchecked here;
	 * reportIntervalSec is passed as given.
	 */
	public static int setQoSParams(int lineID, int reportIntervalSec, int[] packetLossLevels){
		return	AudioEngineAC.setQoSParams(lineID, reportIntervalSec, packetLossLevels);
	}
	public static int setQoEStatus(int lineID, boolean qoeReportEnable){
		return	AudioEngineAC.setQoEStatus(lineID, qoeReportEnable);
	}
	public static int getQoEStatus(int lineID, Integer qoeReportEnable){ 		
		return	AudioEngineAC.getQoEStatus(lineID, qoeReportEnable);
	}
	/**
	 * NetworkStatisticsAC is the caller's object, passed to the engine as the same reference.
	 */
	public static int getNetworkStatistics(int lineID, NetworkStatisticsAC networkStatistics){
		return	AudioEngineAC.getNetworkStatistics(lineID, networkStatistics);
	}
	/**
	 * Both flags are forwarded as given; pubishAsMFI is used as it stands.
	 */
	public static int 	SetRTCPXR(int lineID, boolean rtcpxrEnable,  boolean pubishAsMFI){
		return	AudioEngineAC.SetRTCPXR(lineID,  rtcpxrEnable,  pubishAsMFI);
	}
	public static int SetRTCPXRAlerts(int lineID, boolean rtcpxrAlertEnable, RtcpXrAlertsParamsAC rtcpXrAlertsParams){
		return	AudioEngineAC.SetRTCPXRAlerts(lineID,  rtcpxrAlertEnable, rtcpXrAlertsParams);
	}
	/**
	 * RTCP-XR alert and report callbacks register separately, each with its own removal method
	 * that takes no argument.
	 */
	public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC rtcpXrAlertWrapperCallback){ 		
		return	AudioEngineAC.RegisterRtcpXrAlertWrapperCallback(rtcpXrAlertWrapperCallback);
	}
	public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC rtcpXrReportWrapperCallback){ 		
		return	AudioEngineAC.RegisterRtcpXrReportWrapperCallback(rtcpXrReportWrapperCallback);
	}
	public static int RemoveRtcpXrAlertWrapperCallback(){ 		
		return	AudioEngineAC.RemoveRtcpXrAlertWrapperCallback();
	}
	public static int RemoveRtcpXrReportWrapperCrallback(){ 		
		return	AudioEngineAC.RemoveRtcpXrReportWrapperCallback();
	}	
	/**
	 * QoS, QoE and UI mode reports each follow the same pattern of registration plus an
	 * argument-less removal.
	 */
	public static int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC qosReportWrapperCallback){
		return	AudioEngineAC.RegisterQoSReportWrapperCallback(qosReportWrapperCallback);
	}
	public static int RemoveQoSReportWrapperCrallback(){
		return	AudioEngineAC.RemoveQoSReportWrapperCallback();
	}
	public static int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC qoeReportWrapperCallback){
		return	AudioEngineAC.RegisterQoEReportWrapperCallback(qoeReportWrapperCallback);
	}
	public static int RemoveQoEReportWrapperCrallback(){
		return	AudioEngineAC.RemoveQoEReportWrapperCallback();
	}
	public static int RegisterUIModeWrapperCallback(UIModeWrapperCallbackAC uiModeWrapperCallback){
		return	AudioEngineAC.RegisterUIModeWrapperCallback(uiModeWrapperCallback);
	}
	public static int RemoveUIModeWrapperCallback(){
		return	AudioEngineAC.RemoveUIModeWrapperCallback();
	}	
	/**
	 * Takes input and output paths as strings and returns the engine's status; no file access
	 * happens in this class.
	 */
	public static int ParseDataRecordBinFile(String binFilePath, String outputFilePath){
		return	AudioEngineAC.ParseDataRecordBinFile(binFilePath, outputFilePath);
	}
}
