package com.oblezo.android.media;

import android.content.Context;
import android.os.Environment;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.DebugRecordingParamsAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.media.customsocket.CustomSocketInfo;
import com.oblezo.android.media.customsocket.CustomSocketManager;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.SilkCodecConfiguration;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * This class represents an adapter class that provides an interface to the
 * IxlaTor Audio Engine. This class is implemented as procedural static calls.
 * 
 */
public class AudioEngineACAdapter {
	public static final int INCREASE_VOLUME = 1;
	public static final int DECREASE_VOLUME = 0;

	public enum Scope {
		MIC((short) 0), SPKR((short) 1);

		private final short shortValue;

		Scope(int pShortValue) {
			this.shortValue = (short) pShortValue;
		}

		public short getShortValue() {
			return shortValue;
		}
	}

	private static final String TAG = "MV2AC";

	private static int tos = 0;

	// sync object
	private static Object lock = new Object();

	private static int silkNBPayloadType = -1;
	private static int silkWBPayloadType = -1;

	public static boolean recordEnable = false;
	public static String recordLocations;
	

	private static RTPChannelNotActive callback;

	private static BrokenConnectionWrapperCallbackAC brokenConnectionWrapperCallbackAC = new BrokenConnectionWrapperCallbackAC() {

		@Override
		public void BrokenConnectionWrapperCallback(int channelId, int type,
				int time) {
			Log.d(TAG, "Broken connection on channel: " + channelId
					+ " , type: " + type);
			// A type of 0 is reported to the listener as a timeout. The callback is read without
			// the lock and may be null until setChannelNotActive runs.
			boolean timeout = type == 0;
			if (callback != null) {
				callback.channelNotActive(channelId, timeout);
			}

		}
	};

	/**
	 * Takes a return code from the IxlaTor Audio API and throws an exception
	 * if it is not 0.
	 * 
	 * @param code
	 * @throws AudioEngineACException
	 */
	private static void checkIxlaTorReturnCode(int code)
			throws AudioEngineACException {
		if (code != 0) {
			Log.e(TAG, "Got error code " + code
					+ " from call to AC Audio Engine");
			throw new AudioEngineACException(code);
		}

	}

	/**
	 * Initializes the IxlaTor engine with the given log level and debug
	 * recording settings.
	 * 
	 * @param log
	 *            engine log level
	 * @throws AudioEngineACException
	 */
	public static void init(Context context, int log, boolean recordEnable,
			String recordLocations) throws AudioEngineACException {
		synchronized (lock) {
			// The channel manager is reset before the engine is initialised, so any channel state
			// from a previous engine session is dropped.
			AudioChannelManager.reset();

			EngineConfigurationParamsAC AcConfigParams = new EngineConfigurationParamsAC();
			AcConfigParams.auxData = context;
			AcConfigParams.date = null;
			AcConfigParams.license = null;
			AcConfigParams.logLevel = log;
			AudioEngineACAdapter.recordEnable = recordEnable;
			AudioEngineACAdapter.recordLocations = recordLocations;
			// When recording is enabled, the engine also logs to a file on external storage. The
			// record settings stored here are used later by startChannel and stopChannel.
			if (recordEnable) {
				AcConfigParams.logFilePath = Environment
						.getExternalStorageDirectory().getPath() + "/aclog.txt";
				AcConfigParams.logMethod = EnumsAC.LogMethod.AC_LOG_METHOD_CONSOLE_AND_FILE
						.getValue();
			} else {
				AcConfigParams.logFilePath = null;
				AcConfigParams.logMethod = EnumsAC.LogMethod.AC_LOG_METHOD_CONSOLE
						.getValue();
			}
			AcConfigParams.audiocalFilePath = Environment
					.getExternalStorageDirectory().getPath() + "/ac_qa/";

			int result = AcmveApi.initExtended(AcConfigParams);
			checkIxlaTorReturnCode(result);
			result = AcmveApi.setAudioManagementMode(EnumsAC.audioManagementMode.VE_AUDIO_MASTER);
			checkIxlaTorReturnCode(result);
			// This call's return value is discarded, so the check on the next line re-checks the
			// previous result.
			AudioEngineAC.setGainControl(0);
			checkIxlaTorReturnCode(result);

			result = AcmveApi.setAnalogVolumeUIFlag(true);
			checkIxlaTorReturnCode(result);

			NSParamsAC NSParamsAC = new NSParamsAC();
			NSParamsAC.NsLevel = 2;
			result = AcmveApi.SetTxNS(true, NSParamsAC);
			checkIxlaTorReturnCode(result);

			// register for end of file wrapper callback
			AcNlpServiceConnection connection =
					AcNlpServiceConnection.getInstance();
			result = AcmveApi.registerEndOfFileWrapperCallback
					(connection.endOfFileWrapperCallbackAC);
			checkIxlaTorReturnCode(result);

		}
	}

	/**
	 * Sets the log level.
	 * 
	 * @param logLevel
	 *            valid values:
	 *            {@link android.util.Log#VERBOSE android.util.Log.VERBOSE },
	 *            {@link android.util.Log#DEBUG android.util.Log.DEBUG},
	 *            {@link android.util.Log#INFO android.util.Log.INFO},
	 *            {@link android.util.Log#WARN android.util.Log.WARN},
	 *            {@link android.util.Log#ERROR android.util.Log.ERROR},
	 *            {@link android.util.Log#ASSERT android.util.Log.ASSERT}
	 */
	public static void setLogLevel(int logLevel) {
		LogLevelParamsAC params = new LogLevelParamsAC();
		switch (logLevel) {
		case android.util.Log.VERBOSE:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_VERBOSE
					.ordinal();
			break;
		case android.util.Log.DEBUG:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG
					.ordinal();
			break;
		case android.util.Log.INFO:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_INFO
					.ordinal();
			break;
		case android.util.Log.WARN:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_WARN
					.ordinal();
			break;
		case android.util.Log.ERROR:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_ERROR
					.ordinal();
			break;
		case android.util.Log.ASSERT:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_ASSERT
					.ordinal();
			break;
		default:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG
					.ordinal();
			break;
		}
		AcmveApi.setLogLevel(params);
	}

	public static void setSilkNBPayloadType(int payloadType) {
		silkNBPayloadType = payloadType;
	}

	public static void setSilkWBPayloadType(int payloadType) {
		silkWBPayloadType = payloadType;
	}

	/**
	 * Creates and allocates an audio channel for use by the audio engine and
	 * returns an identifier to that channel.
	 * 
	 * @return channel identifier
	 * @throws AudioEngineACException
	 */
	public static int createChannel() throws AudioEngineACException {
		Integer audioChannel = new Integer(-1);
		int result = AcmveApi.createAudioChannel(audioChannel);
		checkIxlaTorReturnCode(result);
		// The channel id is read back from the Integer that was filled in by the engine.
		int channel = audioChannel;
		AudioChannelManager.addAudioChannel(channel);
		// Turn off tone feedback on the new channel
		AcmveApi.setToneFeedback(channel, false);
		return channel;
	}

	public static void initCodec(int channel, String mime, int pt) {
		Log.d(TAG, "Adding codec to AC: " + mime + " , " + pt);
		CodecAC codec = new CodecAC();
		// The null checks let the codec be set with a null MIME instead of failing; SILK is
		// resolved with the same payload-type rule as the send side.
		if (mime != null && mime.equals("SILK")) {
			mime = pt == silkNBPayloadType ? "SILK_NB"
					: pt == silkWBPayloadType ? "SILK_WB" : "SILK_SWB";
		}
		if (mime != null && mime.equals("OPUS")) {
			mime = "OPUS_SWB";
		}
		codec.setCodecMIME(mime);
		codec.setCodecPt(pt);
		AcmveApi.setRecvAudioCodecList(channel, codec);
	}

	/**
	 * Closes the channel and frees the resource.
	 * 
	 * @param channel
	 *            channel id to be terminated
	 * @throws AudioEngineACException
	 */
	public static void terminateChannel(int channel)
			throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.destroyAudioChannel(channel);
			checkIxlaTorReturnCode(result);
			AudioChannelManager.removeChannel(channel);
		}
	}

	/**
	 * Removes the broken connection callback and terminates the engine.
	 * 
	 * @throws AudioEngineACException
	 */
	public static void terminateEngine() throws AudioEngineACException {
		synchronized (lock) {
			// The broken-connection callback is removed before terminate, so no callback fires
			// during teardown.
			AcmveApi.removeBrokenConnectionWrapperCallback();
			int result = AcmveApi.terminate();
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Starts the audio channel transmitting and receiving audio, choosing the
	 * socket type from the secure client setting.
	 * 
	 * @param channelConfiguration
	 *            the channel and codec parameters
	 * @throws AudioEngineACException
	 */
	public static int startChannel(final ChannelConfiguration channelConfiguration)
			throws AudioEngineACException {
		// The secure and legacy flags are always opposites, and both are taken from the single
		// use_secure_poc_client resource.
		boolean useSecurePocClient = PicoUtils
				.getStringBoolean(R.string.use_secure_poc_client);

		boolean useSecureSocket = useSecurePocClient;
		boolean useLegacySocket = !useSecurePocClient;

		return startChannel(channelConfiguration, useSecureSocket,
				useLegacySocket);
	}

	public static int startChannel(ChannelConfiguration channelConfiguration,
			boolean useSecureSocket, boolean useLegacySocket)
			throws AudioEngineACException {

		synchronized (lock) {
			Log.d(TAG, "Starting channel " + channelConfiguration.toString());
			// A configuration arriving with channel -1 gets a free channel assigned here, and the
			// assignment is written back into the configuration so later steps and the caller see
			// the real id.
			if (channelConfiguration.channel == -1) {
				channelConfiguration.channel = AudioChannelManager
						.getFreeChannel();
			}
			// Still -1 means the manager had no free channel; the -1 passed to the exception is
			// not an engine return code.
			if (channelConfiguration.channel == -1) {
				Log.e(TAG, "There are no free audiochannels available");
				throw new AudioEngineACException(-1);
			}

			
			// Custom sockets must be set up first: they may rewrite the local port, remote port
			// and remote host in the configuration, and setAddresses below reads those rewritten
			// values.
			setCustomSockets(channelConfiguration, useSecureSocket, useLegacySocket);
			setRedundancyAndVoiceEnhancement(channelConfiguration);
			setSendCodecConfiguration(channelConfiguration);
			// set local and remote address.
			setAddresses(channelConfiguration);
			// dtmf
			int result = AcmveApi.setToneSendMode(
					channelConfiguration.channel,
					channelConfiguration.dtmfCodec.dtmfMode,
					channelConfiguration.dtmfCodec.codecPt);
			checkIxlaTorReturnCode(result);

			result = AcmveApi.setVad(channelConfiguration.channel,
					channelConfiguration.vadcng, new VADParamsAC());
			checkIxlaTorReturnCode(result);

			setAudioRecording(channelConfiguration);

			setSRTP(channelConfiguration);

			// A resumed channel skips device start, because the audio device is started only on a
			// fresh start when no other channel is running.
			if (!channelConfiguration.resume)
				if (AudioChannelManager.allChannelsStopped()) {
					
					/*
					 * Start the audio device when no other channel is running.
					 */
					result = AcmveApi.startPlayAndRecord();
					checkIxlaTorReturnCode(result);
					
					// Switch from the speaker to the receiver
					if (getCurrentAudioRoute() == 1) {
						setAudioRoute(0);
					}

				}
			/*
			 * Begin streaming audio to/from the channel.
			 */
			result = AcmveApi.startSendAndReceive(channelConfiguration.channel);
			checkIxlaTorReturnCode(result);

			// Resume and fresh start are recorded differently in the channel manager, matching the
			// paused and stopped states that stopChannel sets.
			if (channelConfiguration.resume) {
				AudioChannelManager.resumeChannel(channelConfiguration);
			} else {
				AudioChannelManager.startChannel(channelConfiguration);
			}

			CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance().getCallQualitySettings();
			if (callQualitySettings != null) {
				AcmveApi.setQoSParams(channelConfiguration.channel, callQualitySettings.getQosIntervalSec(),
						callQualitySettings.getPacketLossLevels());
			}
			AcmveApi.setQoSStatus(channelConfiguration.channel, true);

			return channelConfiguration.channel;
		}

	}

	private static void setSRTP(final ChannelConfiguration channelConfiguration) {
		// Only the presence of the inbound params is checked; the outbound params are passed on as
		// they are.
		if (channelConfiguration.inMVSRTPParams != null) {
			setTransportSRTP(channelConfiguration.channel,
					channelConfiguration.inMVSRTPParams);
			setReceiveSRTP(channelConfiguration.channel,
					channelConfiguration.outMVSRTPParams);
		}

	}

	/**
	 * Unknown values fall back to RECORD_CALL, so an unmatched location still produces a file
	 * name.
	 */
	public static EnumsAC.RecordLocation valueOf(final int value) {
		for (final EnumsAC.RecordLocation location : EnumsAC.RecordLocation.values()) {
			if (location.getValue() == value) {
				return location;
			}
		}

		return EnumsAC.RecordLocation.RECORD_CALL;
	}

	private static void setAudioRecording(
			final ChannelConfiguration channelConfiguration) {

		if (recordEnable) {
			Log.d(TAG, "Setting debug recording for callID: "
					+ channelConfiguration.callId);
			DebugRecordingParamsAC debugParams = new DebugRecordingParamsAC();
			debugParams.appendToFile = 0;
			debugParams.channel = channelConfiguration.channel;
			debugParams.maxFileSize = -1;
			String[] locations;
			try {
				// recordLocations is a comma-separated list of integer record locations. If it is
				// null, the split throws and recording is skipped. An entry that is not a number
				// throws NumberFormatException out of startChannel.
				locations = recordLocations.split(",");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			for (String location : locations) {
				// Each location writes its own file, named after the location enum and the call
				// id, for example RECORD_CALL_<callId>.wav.
				debugParams.path = "/sdcard/"
						+ valueOf(Integer.parseInt(location)).name() + "_"
						+ channelConfiguration.callId + ".wav";
				debugParams.recordLocation = Integer.parseInt(location);
				AcmveApi.startDebugRecording(debugParams);
			}

		}

	}

	private static void setAddresses(ChannelConfiguration channelConfiguration)
			throws AudioEngineACException {
		int result;
		AddressAC localAddress = new AddressAC();
		localAddress.setRTPPort(channelConfiguration.audioCodec.localPort);
		// RTCP uses the port right after RTP; for example, a local port of 5000 gives RTCP on
		// 5001. The same rule applies to the remote side.
		localAddress.setRTCPPort(channelConfiguration.audioCodec.localPort + 1);
		// The TOS set by setTOS applies to every channel started after the call, and it is
		// narrowed to a byte.
		localAddress.setTos((byte) tos);
		result = AcmveApi.setLocalAddress(channelConfiguration.channel,
				localAddress);
		checkIxlaTorReturnCode(result);
		AddressAC remoteAddress = new AddressAC();
		remoteAddress.setIPHost(channelConfiguration.audioCodec.remoteHost);
		remoteAddress.setRTPPort(channelConfiguration.audioCodec.remotePort);
		remoteAddress
				.setRTCPPort(channelConfiguration.audioCodec.remotePort + 1);
		remoteAddress.setTos((byte) tos);
		result = AcmveApi.setRemoteAddress(channelConfiguration.channel,
				remoteAddress);
		checkIxlaTorReturnCode(result);
	}

	private static void setCustomSockets(
			final ChannelConfiguration channelConfiguration,
			boolean useSecureSocket, boolean useLegacySocket)
			throws AudioEngineACException {

		CustomSocketInfo channelSocketInfo = null;
		try {
			channelSocketInfo = CustomSocketManager.startChannel(
					channelConfiguration.channel,
					channelConfiguration.audioCodec.remoteHost,
					channelConfiguration.audioCodec.remotePort,
					channelConfiguration.audioCodec.localPort, useSecureSocket,
					useLegacySocket);
		} catch (AudioEngineACException e) {
			Log.d(TAG, "oops: " + e.getMessage());
			throw e;
		}
		
		if (channelSocketInfo != null) {
			channelConfiguration.audioCodec.localPort = channelSocketInfo.engineReceivePort;
			channelConfiguration.audioCodec.remotePort = channelSocketInfo.engineSendPort;
			channelConfiguration.audioCodec.remoteHost = "127.0.0.1";
		} else if (useSecureSocket) {
			// The requested custom sockets could not be opened.
			throw new AudioEngineACException(-1);
		}
	}

	private static void setRedundancyAndVoiceEnhancement( ChannelConfiguration channelConfiguration) {
		if (channelConfiguration.redundancyConfiguration != null) {
			AcmveApi.SetMLRedundancy(channelConfiguration.channel,
					channelConfiguration.redundancyConfiguration);
		}
		if (channelConfiguration.voiceEnhancementConfiguration != null) {
			// voice enhancement
			AcmveApi.setVoiceEnhancement(channelConfiguration.channel,
					channelConfiguration.voiceEnhancementConfiguration);
		}
	}

	private static void setSendCodecConfiguration(
			final ChannelConfiguration channelConfiguration)
			throws AudioEngineACException {
		int result;
		String codecMIME = channelConfiguration.audioCodec.codecMIME;
		Log.d(TAG, "Mime to be used: " + codecMIME);
		int sendPt = channelConfiguration.audioCodec.codecPt;
		Log.d(TAG, "sendPt to be used: " + sendPt);
		int pTime = channelConfiguration.audioCodec.ptime;
		Log.d(TAG, "pTime to be used: " + pTime);
		CodecAC codec = new CodecAC();
		// SILK's bandwidth variant is chosen by payload type. A pt equal to the NB type gives
		// SILK_NB, a pt equal to the WB type gives SILK_WB, and anything else gives SILK_SWB.
		// While both stored types are still -1, every real pt maps to SILK_SWB.
		if (codecMIME.equals("SILK")) {
			codecMIME = sendPt == silkNBPayloadType ? "SILK_NB"
					: sendPt == silkWBPayloadType ? "SILK_WB" : "SILK_SWB";
			SilkCodecConfiguration silkCodecConfiguration = channelConfiguration.silkCodecConfiguration;
			if (silkCodecConfiguration != null) {
				result = AcmveApi.SetSILKConfig(
						channelConfiguration.channel, silkCodecConfiguration);
				checkIxlaTorReturnCode(result);
			}
		} else if (codecMIME.equals("ILBC")) {
			// Any ptime other than 20 selects the 30 ms iLBC mode.
			codecMIME = pTime == 20 ? "iLBC20" : "iLBC30";
		} else if (codecMIME.startsWith("OPUS")) {
			OPUSParamsAC opusCodecConfiguration = channelConfiguration.opusCodecConfiguration;
			// Ptime values outside 10, 20, 40 or 60 fall back to 20, as do values outside the
			// configured min/max range. For example, 30 becomes 20, and 60 with a max of 40 also
			// becomes 20.
			if (pTime != 10 && pTime != 20 && pTime != 40 && pTime != 60) {
				pTime = 20;
			}
			if (opusCodecConfiguration != null
					&& (pTime < opusCodecConfiguration.minPtime
							|| pTime > opusCodecConfiguration.maxPtime)) {
				pTime = 20;
			}
			// For OPUS the codec is also added to the receive list; initCodec maps the plain MIME
			// "OPUS" to OPUS_SWB for that list. The send codec below keeps the MIME exactly as
			// given.
			initCodec(channelConfiguration.channel, codecMIME, sendPt);

			if (opusCodecConfiguration != null) {
				result = AcmveApi.SetOPUSConfig(channelConfiguration.channel,
						opusCodecConfiguration);
				checkIxlaTorReturnCode(result);
			}
		}
		codec.setCodecMIME(codecMIME);
		codec.setCodecPt(sendPt);
		codec.setPtime(pTime);
		result = AcmveApi
				.setSendAudioCodec(channelConfiguration.channel, codec);
		checkIxlaTorReturnCode(result);
	}

	public static void setUseIncomingRTP(final int channel,
			final boolean useIncomingRTP) {

		CustomSocketManager.setUseIncomingRTP(channel, useIncomingRTP);

	}

	/**
	 * Stops the audio channel from transmitting or receiving audio. With hold
	 * set the channel is paused instead of stopped.
	 * 
	 * @throws AudioEngineACException
	 */
	public static void stopChannel(final int channel, boolean hold)
			throws AudioEngineACException {

		synchronized (lock) {
			int result;
			AudioChannel audioChannel = AudioChannelManager
					.getAudioChannel(channel);

			// SRTP is stopped only when the stored configuration shows it was started;
			// inMVSRTPParams is the same field that setSRTP checks.
			if (audioChannel.channelConfiguration != null
					&& audioChannel.channelConfiguration.inMVSRTPParams != null) {

				stopReceiveSRTP(channel);
				stopTransportSRTP(channel);

			}
			/* Stop streaming on that channel. */
			result = AcmveApi.stopSendAndReceive(channel);
			// The results of stopSendAndReceive and stopPlayAndRecord are only logged, so teardown
			// continues even when the engine reports an error.
			Log.d(TAG, "stopSendAndReceive returned: " + result);
			// A hold pauses the channel and leaves the audio device running. A full stop releases
			// the device only after the last channel has stopped.
			if (!hold) {
				AudioChannelManager.stopChannel(channel);
				/* Stop the audio device once all channels have stopped */
				if (AudioChannelManager.allChannelsStopped()) {
					result = AcmveApi.stopPlayAndRecord();
					Log.d(TAG, "stopPlayAndRecord returned: " + result);
				}
			} else {
				AudioChannelManager.pauseChannel(channel);
			}

			// Debug recording is stopped for the same location list that setAudioRecording parsed.
			if (recordEnable && recordLocations != null) {
				String[] locations = recordLocations.split(",");
				for (String location : locations) {
					AcmveApi.stopDebugRecording(Integer.parseInt(location),
							channel);
				}
			}
			CustomSocketManager.stopChannel(channel);
		}
	}

	/**
	 * Sends a DTMF tone on a channel.
	 * 
	 * @param tone
	 *            dtmf character
	 * @param duration
	 *            of play of tone
	 * @return the engine's return code
	 * @throws AudioEngineACException
	 */
	public static int sendTone(final int channel, final int tone,
			final int duration) throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.sendTone(channel, tone, duration);
			checkIxlaTorReturnCode(result);
			return result;
		}
	}

	/**
	 * Plays a tone on a channel.
	 * 
	 * @param tone
	 *            dtmf character
	 * @throws AudioEngineACException
	 */
	public static void playTone(final int channel, final int tone)
			throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.playTone(channel, tone);
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Play a file for a channel
	 * 
	 * @param fileName
	 *            - file to play
	 * @param fileType
	 *            - {@link EnumsAC.FileType}
	 * @param playMixOption
	 *            - {@link EnumsAC.MixOption}
	 * @param channel
	 *            to play
	 * @throws AudioEngineACException
	 */
	public static void playFile(String fileName, final EnumsAC.FileType fileType,
			final EnumsAC.MixOption playMixOption, final int channel)
			throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.playFile(fileName, fileType, playMixOption,
					channel);
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Stops playing a file
	 * 
	 * @throws AudioEngineACException
	 */
	public static void stopPlayFile() throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.stopPlayFile();
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Sets the mute status for a channel.
	 * 
	 * @param channel
	 * @param isMuted
	 * @throws AudioEngineACException
	 */
	public static void muteAudioChannel(final int channel, boolean isMuted)
			throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.muteAudio(channel, isMuted);
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Sets the digital gain.
	 * 
	 * @param isMicrophone
	 *            true to control microphone volume, false speaker volume
	 * @param transmitGainDb
	 *            the gain to set
	 * @throws AudioEngineACException
	 */
	public static int setDigitalGain(final boolean isMicrophone,
			int transmitGainDb) throws AudioEngineACException {
		synchronized (lock) {
			int result = isMicrophone ? AcmveApi.setVolumeTX(transmitGainDb)
					: AcmveApi.setVolumeRX(transmitGainDb);
			checkIxlaTorReturnCode(result);
			return result;
		}
	}

	/**
	 * Sets the receiver analog gain.
	 * 
	 * @param gain
	 * @throws AudioEngineACException
	 */
	public static void setAnalogGain(int gain) throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.SetAnalogVolumeRX(gain);
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Increases or decreases the volume.
	 * 
	 * @param direction
	 * @throws AudioEngineACException
	 */
	public static void changeVolume(int direction)
			throws AudioEngineACException {
		// Volume changes stop at the bounds. A decrease at or below 0 does nothing, and so does an
		// increase at or above the engine maximum. The direction value is passed straight to the
		// engine as 1 or 0.
		synchronized (lock) {
			int volume = getAnalogGain();

			if (direction == DECREASE_VOLUME && volume <= getMinVolume()) {
				return;
			} else if (direction == INCREASE_VOLUME && volume >= getMaxVolume()) {
				return;
			}

			int result = AcmveApi.SetRelativeVolumeRX(direction);
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Gets the receiver analog gain.
	 * 
	 * @return
	 * @throws AudioEngineACException
	 */
	public static int getAnalogGain() throws AudioEngineACException {
		// The gain comes back through this Integer out-parameter, and it is read after the lock is
		// released.
		Integer duration = new Integer(0);
		synchronized (lock) {
			int result = AcmveApi.GetAnalogVolumeRX(duration);
			checkIxlaTorReturnCode(result);
		}
		return duration;
	}

	/**
	 * Sets the VAD status.
	 * 
	 * @param mode
	 *            - the channel id
	 * @param enabled
	 * @throws AudioEngineACException
	 */
	public static void setVADStatus(final int mode, boolean enabled,
			int level, boolean adaptive) throws AudioEngineACException {
		// Only the enabled flag is applied here; level and adaptive are ignored and default VAD
		// params are used.
		synchronized (lock) {
			int result = AcmveApi.setVad(mode, enabled, new VADParamsAC());
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Sets the Noise Suppression status. Currently does nothing.
	 * 
	 * @param enabled
	 * @param level
	 * @throws AudioEngineACException
	 */
	public static void setNSStatus(boolean enabled, int level)
			throws AudioEngineACException {
	}

	/**
	 * sets the TOS to mandatory for the channel. For now only one level of TOS
	 * for all channels.
	 * 
	 * @param enabled
	 * @param toS
	 */
	public static void setTOS(final boolean enabled, final int toS) {
		if (enabled) {
			tos = toS;
		} else {
			tos = 0;
		}
	}

	/**
	 * Sets the AGC status; only the microphone scope is applied.
	 * 
	 * @param enabled
	 * @param mode
	 * @param scope
	 * @throws AudioEngineACException
	 */
	public static void setAGCStatus(final boolean enabled, final int mode,
			Scope scope) throws AudioEngineACException {
		synchronized (lock) {
			int result = 0;
			// Only the microphone scope reaches the engine; the SPKR scope returns success without
			// doing anything.
			if (scope == Scope.MIC) {
				result = AcmveApi.setTxAGC(enabled, null);
			}
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Sets the Echo cancellation status.
	 * 
	 * @param enabled
	 */
	public static void setECStatus(boolean enabled) {
		synchronized (lock) {
			AcmveApi.setEC(enabled, new ECParamsAC());
		}
	}

	/**
	 * Holds or resumes the channel
	 * 
	 * @param channel
	 * @param val
	 *            true to hold channel, false to resume
	 * @throws AudioEngineACException
	 */
	public static void setHold(final int channel, boolean val)
			throws AudioEngineACException {
		int result;
		synchronized (lock) {
			if (val) {
				result = AcmveApi.holdAudioChannel(channel,
						EnumsAC.HoldMode.HOLD_INACTIVE);

			} else {
				result = AcmveApi.holdAudioChannel(channel,
						EnumsAC.HoldMode.HOLD_SND_AND_RCV);
			}
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * @param channel
	 * @return
	 * @throws AudioEngineACException
	 */

	public static boolean isHold(final int channel)
			throws AudioEngineACException {
		synchronized (lock) {
			boolean val = false;
			Integer onHold = new Integer(0);
			int result = AcmveApi.getHoldAudioChannelMode(channel, onHold);
			checkIxlaTorReturnCode(result);
			// Only HOLD_INACTIVE is reported as true, which is the mode that setHold uses for
			// hold.
			if (onHold.intValue() == EnumsAC.HoldMode.HOLD_INACTIVE.getValue()) {
				val = true;
			}
			return val;
		}
	}

	/**
	 * Turn loudspeaker on or off.
	 * 
	 * @param enable
	 * @throws AudioEngineACException
	 */

	public static void setLoudspeaker(boolean enable)
			throws AudioEngineACException {
		synchronized (lock) {
			int result = AcmveApi.setLoudspeaker(enable);
			checkIxlaTorReturnCode(result);
		}
	}

	/**
	 * Gets the maximum receiver analog volume.
	 * 
	 * @throws AudioEngineACException
	 */

	public static int getMaxVolume() throws AudioEngineACException {
		Integer vol = new Integer(-1);
		int result = AcmveApi.GetMaxAnalogVolumeRX(vol);
		checkIxlaTorReturnCode(result);
		return vol;
	}

	/**
	 * Gets the minimum volume.
	 * 
	 * @throws AudioEngineACException
	 */

	public static int getMinVolume() throws AudioEngineACException {
		return 0;
	}

	/**
	 * Check if loudspeaker is in use.
	 * 
	 * @throws AudioEngineACException
	 */

	public static boolean isLoudspeaker() throws AudioEngineACException {
		synchronized (lock) {
			Boolean val = new Boolean(false);
			int result = AcmveApi.getLoudspeakerMode(val);
			checkIxlaTorReturnCode(result);
			return val;
		}
	}

	/**
	 * Gets the local host being used in the setting up of the data
	 * channel.
	 * 
	 * @param channel
	 * @return
	 * @throws AudioEngineACException
	 */
	public static String getLocalHost(final int channel)
			throws AudioEngineACException {
		synchronized (lock) {
			AddressAC addres = new AddressAC();
			int result = AcmveApi.getLocalAddress(channel, addres);
			checkIxlaTorReturnCode(result);
			return addres.getIPHost();
		}
	}

	/**
	 * Gets the local port being used in the setting up of the data
	 * channel.
	 * 
	 * @param channel
	 * @return
	 * @throws AudioEngineACException
	 */
	public static int getLocalPort(final int channel)
			throws AudioEngineACException {
		synchronized (lock) {
			AddressAC addres = new AddressAC();
			int result = AcmveApi.getLocalAddress(channel, addres);
			checkIxlaTorReturnCode(result);
			return addres.getRTPPort();
		}
	}

	/**
	 * Gets the digital gain.
	 * 
	 * @param isMicrophone
	 *            true to get microphone volume, false speaker volume
	 * @return
	 * @throws AudioEngineACException
	 */
	public static int getDigitalGain(boolean isMicrophone)
			throws AudioEngineACException {
		Integer gain = new Integer(0);
		synchronized (lock) {
			int result = isMicrophone ? AcmveApi.getVolumeTX(gain) : AcmveApi
					.getVolumeRX(gain);
			checkIxlaTorReturnCode(result);
		}
		return gain;
	}

	/**
	 * Gets Network Statistics for stream
	 * 
	 * @param channel
	 *            to get Statistics from
	 * @param networkStatisticsAC
	 *            the object that will be populated
	 * @return the engine's return code
	 */
	public static int getNetworkStatistics(final int channel,
			NetworkStatisticsAC networkStatisticsAC) {
		synchronized (lock) {
			return AcmveApi.getNetworkStatistics(channel, networkStatisticsAC);
		}
	}

	/**
	 * This method registers to receive QoS report request
	 * 
	 * @param qoSReportWrapperCallbackAC
	 * @return the engine's return code
	 */
	public static int registerQoSReportCallback(
			QoSReportWrapperCallbackAC qoSReportWrapperCallbackAC) {
		synchronized (lock) {
			return AcmveApi
					.RegisterQoSReportWrapperCallback(qoSReportWrapperCallbackAC);
		}
	}

	/**
	 * This method remove receive QoS report request
	 * 
	 * @return the engine's return code
	 */
	public static int removeQoSReportCallback() {
		synchronized (lock) {
			return AcmveApi.RemoveQoSReportWrapperCrallback();
		}
	}

	/**
	 * This method get QoS status
	 * 
	 * @param channel
	 * @return the engine's return code
	 */
	public static int getQosStatus(final int channel, final Integer status) {
		synchronized (lock) {
			return AcmveApi.getQoSStatus(channel, status);
		}
	}

	/**
	 * Enables RTCP for a channel.
	 * 
	 * @param channel
	 * @param timeStamp
	 * @return the engine's return code
	 */
	public static int enableRTCP(final int channel, final int timeStamp) {
		synchronized (lock) {
			return AcmveApi.enableRTCP(channel, timeStamp);
		}
	}

	/**
	 * Adds a channel to a conference.
	 * 
	 * @param channel
	 */
	public static void addToConference(final int channel) {
		AcmveApi.setConference(channel, true, new ConferenceParamsAC());
	}

	/**
	 * Removes a channel from a conference.
	 * 
	 * @param channel
	 */
	public static void removeFromConference(final int channel) {
		AcmveApi.setConference(channel, false, new ConferenceParamsAC());
	}

	/**
	 * setting receive SRTP for a channel.
	 * 
	 * @param channel
	 * @param sRTPParams
	 * @return the engine's return code
	 */
	public static int setReceiveSRTP(final int channel,
			final SRTPParamsAC sRTPParams) {
		int res = AcmveApi.SetRxSRTP(channel, sRTPParams);
		Log.d("BBB", "SetRxSRTP result = " + res);
		return res;
	}

	/**
	 * setting Transport SRTP for a channel.
	 * 
	 * @param channel
	 * @param sRTPParams
	 * @return the engine's return code
	 */
	public static int setTransportSRTP(final int channel,
			final SRTPParamsAC sRTPParams) {
		int res = AcmveApi.SetTxSRTP(channel, sRTPParams);
		Log.d("BBB", "SetTxSRTP result = " + res);
		return res;
	}

	/**
	 * stop Transport SRTP for a channel.
	 * 
	 * @param channel
	 * @return
	 */
	public static int stopTransportSRTP(int channel) {
		int res = AcmveApi.StopTxSRTP(channel);
		Log.d("BBB", "StopTxSRTP result = " + res);
		return res;
	}

	/**
	 * stop Receive SRTP for a channel.
	 * 
	 * @param channel
	 * @return
	 */
	public static int stopReceiveSRTP(int channel) {
		int res = AcmveApi.StopRxSRTP(channel);
		Log.d("BBB", "StopRxSRTP result = " + res);
		return res;
	}

	/**
	 * Registers to audio routes wrapper callback
	 * 
	 * @param audioRoutesWrapperCallbackAC
	 * @return the engine's return code
	 */
	public static int registerAudioRoutesCallback(
			AudioRoutesWrapperCallbackAC audioRoutesWrapperCallbackAC) {
		int res = AcmveApi
				.registerAudioRoutesWrapperCallback(audioRoutesWrapperCallbackAC);
		Log.d("BBB", "registerAudioRoutesCallback result = " + res);
		return res;
	}

	/**
	 * unregister from Audio Routes wrapper callback
	 * 
	 * @return
	 */
	public static int unregisterAudioRoutesCallback() {
		int res = AcmveApi.removeAudioRoutesWrapperCallback();
		Log.d("BBB", "unregisterAudioRoutesCallback result = " + res);
		return res;
	}

	/**
	 * register for audio route change callback
	 * 
	 * @param audioRouteChangeWrapperCallbackAC
	 * @return
	 */
	public static int registerAudioRouteChangeWrapperCallback(
			AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallbackAC) {
		int res = AcmveApi
				.registerAudioRouteChangeWrapperCallback(audioRouteChangeWrapperCallbackAC);
		Log.d("BBB",
				"registerAudioRouteChangeWrapperCallback result = " + res);
		return res;
	}

	/**
	 * 
	 * @return
	 */

	public static int unregisterAudioRouteChangeWrapperCallback() {
		int res = AcmveApi.removeAudioRouteChangeWrapperCallback();
		Log.d("BBB",
				"unregisterAudioRouteChangeWrapperCallback result = " + res);
		return res;
	}

	/**
	 * 
	 * @return
	 */

	public static int getCurrentAudioRoute() {
		// If the engine call fails, the result is logged and the Integer keeps its initial value
		// of -1.
		Integer route = new Integer(-1);
		int res = AcmveApi.getAudioRoute(route);
		Log.d("BBB", "getCurrentAudioRoute result = " + res
				+ " , route = " + route);

		return route.intValue();
	}

	/**
	 * 
	 * @param route
	 * @return
	 */
	public static int setAudioRoute(int route) {
		int res = 0;
		EnumsAC.audioRouteState calrouteState = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER;
		// Route 0 is the receiver, 1 the speaker and 2 Bluetooth. Any other value falls back to
		// the receiver.
		switch (route) {
		case 0:
			calrouteState = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER;
			break;
		case 1:

			calrouteState = EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER;
			break;
		case 2:

			calrouteState = EnumsAC.audioRouteState.AUDIO_ROUTE_BT;
			break;
		default:
			break;
		}
		res = AcmveApi.setAudioRoute(calrouteState);
		Log.d("BBB", "setAudioRoute result = " + res + " , route = "
				+ route);

		return res;

	}

	/**
	 * 
	 * @param channel
	 * @return
	 * @throws AudioEngineACException
	 */
	public static OPUSParamsAC getOpusParams(final int channel)
			throws AudioEngineACException {
		OPUSParamsAC oPUSParamsAC = new OPUSParamsAC();

		int result = AcmveApi.GetOPUSConfig(channel, oPUSParamsAC);
		checkIxlaTorReturnCode(result);

		return oPUSParamsAC;
	}

	public static VoiceEnhancementParamsAC getVoiceEnhancementParamsAC(
			final int channel) throws AudioEngineACException {
		VoiceEnhancementParamsAC voiceEnhancementParamsAC = new VoiceEnhancementParamsAC();

		int result = AcmveApi.getVoiceEnhancement(channel,
				voiceEnhancementParamsAC);
		checkIxlaTorReturnCode(result);

		return voiceEnhancementParamsAC;
	}

	public static MLRParamsAC getRedundancyConfiguration(final int channel)
			throws AudioEngineACException {
		MLRParamsAC mlrParamsAC = new MLRParamsAC();

		int result = AcmveApi.GetMLRedundancy(channel, mlrParamsAC);
		checkIxlaTorReturnCode(result);

		return mlrParamsAC;
	}
	
	public static int setCodecControl(final int channel, final boolean auto) {
		EnumsAC.CodecControl mode = EnumsAC.CodecControl.CODEC_CONTROL_MANUAL;
		// Manual codec control is the default unless auto is requested.
		if (auto)
			mode = EnumsAC.CodecControl.CODEC_CONTROL_AUTO;

		return AcmveApi.setCodecControl(channel, mode);

	}
	
	public static void setChannelNotActive(int time, final RTPChannelNotActive callback) {
		Log.d(TAG, "setting channel not active to:" + time);
		AudioEngineACAdapter.callback = callback;
		BrokenConnectionParamsAC brokenConnectionParamsAC = new BrokenConnectionParamsAC();
		brokenConnectionParamsAC.BrokenConnectionTimeoutSec = time;
		// Channel -1 is passed so the broken-connection timeout is set at engine level rather than
		// for a single channel.
		AcmveApi.setBrokenConnection(-1, true, brokenConnectionParamsAC);
		AcmveApi.registerBrokenConnectionWrapperCallback(brokenConnectionWrapperCallbackAC);

	}
}
