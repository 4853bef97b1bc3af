/*
 * Keeps all engine and channel state in static fields under the class lock, so each shadowed call
 * checks and updates that state atomically, and tests read it back through the same calls. A
 * channel is created by nCreateAudioChannel and given addresses and a send codec;
 * nStartSendAndReceive then binds its RTP socket and starts a daemon sender and a daemon receiver,
 * and address changes are refused while they run. Timeouts in the receiver drive the
 * broken-connection and QoS reports. Callbacks run only after the class lock is released. Stopping
 * closes the socket first so both threads leave their loops, then waits up to two seconds for each
 * to finish.
 */
package com.ixlator.android.media.standin.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native voice engine (libAudioEngineAC), which is not part of this build. It is
 * a Robolectric shadow of AudioEngineAC that takes the place of the native methods the application
 * calls, so the Java wrappers (AcmveApi, AudioEngineACAdapter, AudioEngineService) run under
 * Robolectric. It keeps the engine state the wrappers read back: initialisation, channels created,
 * their addresses, codecs, hold and mute modes, OPUS/SILK/redundancy/voice enhancement settings,
 * audio route, loudspeaker and volumes, registered callbacks. A started channel really carries
 * RTP over UDP: it sends one packet of silence per packet time from its local RTP port to the
 * remote address, counts what arrives on that port, and fills getNetworkStatistics from those
 * counts (packets, octets, sequence gaps, interarrival jitter). A channel with QoS on reports, at
 * the interval the app sets (setQoSParams), an R-factor computed from the loss and jitter of the
 * RTP received in that interval, through the QoS callback. It does no audio processing: no
 * capture, playout, coding, echo cancelling or SRTP. Native methods not listed here keep
 * Robolectric's default of returning 0 (success) and doing nothing.
 *
 * Error codes follow AudioEngineAC.ErrorCodeToString: 2 engine not initialized, 7 channel start
 * error, 8 channel stop error, 9 DTMF error, 10 socket error, 12 invalid parameters, 13 no such
 * channel, 15 channel is started.
 *
 * Register it with {@code @Config(shadows = ShadowAudioEngineAC.class)} or the shadows line of
 * robolectric.properties.
 */
@Implements(value = AudioEngineAC.class, isInAndroidSdk = false)
public class ShadowAudioEngineAC {

	private static final String TAG = "AC_STANDIN";

	static final int NOT_INITIALIZED = 2;
	static final int CHANNEL_START_ERROR = 7;
	static final int CHANNEL_STOP_ERROR = 8;
	static final int DTMF_ERROR = 9;
	static final int SOCKET_ERROR = 10;
	static final int INVALID_PARAMETERS = 12;
	static final int NO_CHANNEL = 13;
	static final int CHANNEL_IS_STARTED = 15;

	/** Channel id the engine-level settings (defaults, broken connection) are addressed with. */
	private static final int ENGINE_LEVEL = -1;

	/** Codec MIMEs the engine knows, with the payload bytes one millisecond of audio takes. */
	private static final Map<String, Double> BYTES_PER_MS = new HashMap<String, Double>();
	/** RTP clock rates, 8000 when not listed. */
	private static final Map<String, Integer> CLOCK_RATE = new HashMap<String, Integer>();

	static {
		BYTES_PER_MS.put("PCMU", 8.0);
		BYTES_PER_MS.put("PCMA", 8.0);
		BYTES_PER_MS.put("G722", 8.0);
		BYTES_PER_MS.put("G729", 1.0);
		BYTES_PER_MS.put("ILBC20", 1.9);
		BYTES_PER_MS.put("ILBC30", 50.0 / 30);
		BYTES_PER_MS.put("SILK_NB", 1.5);
		BYTES_PER_MS.put("SILK_WB", 2.5);
		BYTES_PER_MS.put("SILK_SWB", 3.0);
		BYTES_PER_MS.put("OPUS", 3.0);
		BYTES_PER_MS.put("OPUS_SWB", 3.0);
		BYTES_PER_MS.put("TELEPHONE-EVENT", 0.2);
		CLOCK_RATE.put("G722", 8000);
		CLOCK_RATE.put("SILK_WB", 16000);
		CLOCK_RATE.put("SILK_SWB", 24000);
		CLOCK_RATE.put("OPUS", 48000);
		CLOCK_RATE.put("OPUS_SWB", 48000);
	}

	private static boolean initialized;
	private static Context context;
	private static int nextChannelId;
	private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static boolean devicesStarted;
	private static int audioRoute;
	private static boolean loudspeaker;
	private static int digitalVolumeTx;
	private static int digitalVolumeRx;
	private static MLRParamsAC engineRedundancy;
	private static int brokenConnectionTimeoutSec;
	private static volatile BrokenConnectionWrapperCallbackAC brokenConnectionCallback;
	private static volatile QoSReportWrapperCallbackAC qosReportCallback;
	private static AudioRoutesWrapperCallbackAC audioRoutesCallback;
	private static AudioRouteChangeWrapperCallbackAC audioRouteChangeCallback;

	/**
	 * Starts the engine over, as a new process would: its channels are closed and the Java side's
	 * once-only init guard and stored context are cleared with it, so the next init reaches the
	 * engine again. Tests call it before each run (Robolectric calls resetters of its own
	 * shadows only).
	 */
	public static synchronized void reset() {
		for (Channel channel : channels.values())
			channel.stopMedia();
		channels.clear();
		try {
			Field guard = AudioEngineAC.class.getDeclaredField("voiceEngineInitialized");
			guard.setAccessible(true);
			guard.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		AudioEngineAC._context = null;
		initialized = false;
		context = null;
		nextChannelId = 0;
		devicesStarted = false;
		audioRoute = 0;
		loudspeaker = false;
		digitalVolumeTx = 0;
		digitalVolumeRx = 0;
		engineRedundancy = null;
		brokenConnectionTimeoutSec = 0;
		brokenConnectionCallback = null;
		qosReportCallback = null;
		audioRoutesCallback = null;
		audioRouteChangeCallback = null;
	}

	// ------------------------------------------------------------------ engine

	@Implementation
	protected static synchronized int nInit(Context ctx) {
		initialized = true;
		context = ctx;
		return 0;
	}

	@Implementation
	protected static synchronized int nInitExtended(EngineConfigurationParamsAC params, Context ctx) {
		if (params == null)
			return INVALID_PARAMETERS;
		initialized = true;
		context = ctx;
		return 0;
	}

	@Implementation
	protected static synchronized int nTerminate() {
		if (!initialized)
			return NOT_INITIALIZED;
		for (Channel channel : channels.values())
			channel.stopMedia();
		channels.clear();
		devicesStarted = false;
		initialized = false;
		return 0;
	}

	@Implementation
	protected static void nDebugPrint(String txt) {
		Log.d(TAG, txt);
	}

	@Implementation
	protected static void nInfoPrint(String txt) {
		Log.i(TAG, txt);
	}

	@Implementation
	protected static void nGeneralPrint(String txt, int level) {
		Log.println(level <= 2 ? Log.ERROR : level == 3 ? Log.WARN : level == 4 ? Log.INFO : Log.DEBUG, TAG, txt);
	}

	@Implementation
	protected static synchronized int nStartPlayAndRecord() {
		if (!initialized)
			return NOT_INITIALIZED;
		devicesStarted = true;
		return 0;
	}

	@Implementation
	protected static synchronized int nStopPlayAndRecord() {
		if (!initialized)
			return NOT_INITIALIZED;
		devicesStarted = false;
		return 0;
	}

	/** Whether the audio devices are started (startPlayAndRecord); for tests of the wrappers. */
	public static synchronized boolean isPlayAndRecordStarted() {
		return devicesStarted;
	}

	// ------------------------------------------------------------------ channels

	@Implementation
	protected static synchronized int nCreateAudioChannel(Integer audioChannel) {
		if (!initialized)
			return NOT_INITIALIZED;
		if (audioChannel == null)
			return INVALID_PARAMETERS;
		int id = nextChannelId++;
		channels.put(id, new Channel(id));
		OutParams.setInt(audioChannel, id);
		return 0;
	}

	@Implementation
	protected static synchronized int nDestroyAudioChannel(int audioChannel) {
		Channel channel = channels.remove(audioChannel);
		if (channel == null)
			return initialized ? NO_CHANNEL : NOT_INITIALIZED;
		channel.stopMedia();
		return 0;
	}

	@Implementation
	protected static synchronized int nSetLocalAddress(int audioChannel, AddressAC addresses) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (addresses == null || addresses.getRTPPort() < 0 || addresses.getRTPPort() > 65535)
			return INVALID_PARAMETERS;
		if (channel.sending != null)
			return CHANNEL_IS_STARTED;
		channel.local = copy(addresses);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetLocalAddress(int audioChannel, AddressAC addresses) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (addresses == null)
			return INVALID_PARAMETERS;
		addresses.setIPHost(channel.local.getIPHost());
		// Port 0 asks for any free port; once started, the port actually bound is reported.
		DatagramSocket rtp = channel.rtpSocket;
		addresses.setRTPPort(rtp != null ? rtp.getLocalPort() : channel.local.getRTPPort());
		addresses.setRTCPPort(channel.local.getRTCPPort());
		addresses.setTos(channel.local.getTos());
		return 0;
	}

	@Implementation
	protected static synchronized int nSetRemoteAddress(int audioChannel, AddressAC addresses) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (addresses == null || addresses.getRTPPort() < 0 || addresses.getRTPPort() > 65535)
			return INVALID_PARAMETERS;
		if (channel.sending != null)
			return CHANNEL_IS_STARTED;
		channel.remote = copy(addresses);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetRemoteAddress(int audioChannel, AddressAC addresses) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (addresses == null)
			return INVALID_PARAMETERS;
		addresses.setIPHost(channel.remote.getIPHost());
		addresses.setRTPPort(channel.remote.getRTPPort());
		addresses.setRTCPPort(channel.remote.getRTCPPort());
		addresses.setTos(channel.remote.getTos());
		return 0;
	}

	@Implementation
	protected static synchronized int nSetRecvAudioCodecList(int audioChannel, CodecAC audioCodec) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (!isKnownCodec(audioCodec))
			return INVALID_PARAMETERS;
		// A codec with a payload type already listed replaces that entry.
		for (int i = 0; i < channel.recvCodecs.size(); i++) {
			if (channel.recvCodecs.get(i).getCodecPt() == audioCodec.getCodecPt()) {
				channel.recvCodecs.set(i, copy(audioCodec));
				return 0;
			}
		}
		channel.recvCodecs.add(copy(audioCodec));
		return 0;
	}

	/**
	 * Fills the receive codec with the payload type given in audioCodec, or the first one listed
	 * when that payload type is not in the list.
	 */
	@Implementation
	protected static synchronized int nGetRecvAudioCodec(int audioChannel, CodecAC audioCodec) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (audioCodec == null || channel.recvCodecs.isEmpty())
			return INVALID_PARAMETERS;
		CodecAC found = channel.recvCodecs.get(0);
		for (CodecAC codec : channel.recvCodecs) {
			if (codec.getCodecPt() == audioCodec.getCodecPt())
				found = codec;
		}
		audioCodec.setCodecMIME(found.getCodecMIME());
		audioCodec.setCodecPt(found.getCodecPt());
		audioCodec.setPtime(found.getPtime());
		return 0;
	}

	@Implementation
	protected static synchronized int nSetSendAudioCodec(int audioChannel, CodecAC audioCodec) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (!isKnownCodec(audioCodec) || audioCodec.getCodecPt() < 0 || audioCodec.getCodecPt() > 127
				|| audioCodec.getPtime() < 0)
			return INVALID_PARAMETERS;
		channel.sendCodec = copy(audioCodec);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetSendAudioCodec(int audioChannel, CodecAC audioCodec) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (audioCodec == null || channel.sendCodec == null)
			return INVALID_PARAMETERS;
		audioCodec.setCodecMIME(channel.sendCodec.getCodecMIME());
		audioCodec.setCodecPt(channel.sendCodec.getCodecPt());
		audioCodec.setPtime(channel.sendCodec.getPtime());
		return 0;
	}

	@Implementation
	protected static int nStartSendAndReceive(int audioChannel) {
		Channel channel;
		synchronized (ShadowAudioEngineAC.class) {
			if (!initialized)
				return NOT_INITIALIZED;
			channel = channels.get(audioChannel);
			if (channel == null)
				return NO_CHANNEL;
			if (channel.sending != null)
				return CHANNEL_IS_STARTED;
			if (channel.sendCodec == null || channel.remote.getIPHost() == null || channel.remote.getRTPPort() == 0)
				return CHANNEL_START_ERROR;
			return channel.startMedia();
		}
	}

	@Implementation
	protected static int nStopSendAndReceive(int audioChannel) {
		Channel channel;
		synchronized (ShadowAudioEngineAC.class) {
			channel = channels.get(audioChannel);
			if (channel == null)
				return NO_CHANNEL;
			if (channel.sending == null)
				return CHANNEL_STOP_ERROR;
		}
		channel.stopMedia();
		return 0;
	}

	@Implementation
	protected static synchronized int nHoldAudioChannel(int audioChannel, int holdMode) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (holdMode < 0 || holdMode > 3)
			return INVALID_PARAMETERS;
		channel.holdMode = holdMode;
		return 0;
	}

	@Implementation
	protected static synchronized int nGetHoldAudioChannelMode(int audioChannel, Integer holdModeAddress) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (holdModeAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(holdModeAddress, channel.holdMode);
		return 0;
	}

	@Implementation
	protected static synchronized int nMuteAudio(int audioChannel, boolean muteAudio) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		channel.muted = muteAudio;
		return 0;
	}

	@Implementation
	protected static synchronized int nGetMuteAudioState(int audioChannel, Boolean muteStateAddress) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (muteStateAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setBoolean(muteStateAddress, channel.muted);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetNetworkStatistics(int audioChannel, NetworkStatisticsAC stats) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (stats == null)
			return INVALID_PARAMETERS;
		channel.fill(stats);
		return 0;
	}

	@Implementation
	protected static synchronized int nSetToneSendMode(int audioChannel, int dtmfMode, int playDtmfTone) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (dtmfMode < 0 || dtmfMode > 1)
			return INVALID_PARAMETERS;
		return 0;
	}

	/** A tone can be sent only on a started channel, and only the 16 DTMF events 0 to 15. */
	@Implementation
	protected static synchronized int nSendTone(int audioChannel, int dtmfCode, int duration) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (dtmfCode < 0 || dtmfCode > 15 || duration <= 0 || channel.sending == null)
			return DTMF_ERROR;
		return 0;
	}

	@Implementation
	protected static synchronized int nSetQoSStatus(int audioChannel, boolean enableQoS) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		channel.qos = enableQoS;
		return 0;
	}

	/**
	 * A channel with QoS on reports every reportIntervalSec seconds (none when 0 or less); the
	 * levels are the loss percentages, ascending, that each lower the reported quality.
	 */
	@Implementation
	protected static synchronized int nSetQoSParams(int audioChannel, int reportIntervalSec, int[] packetLossLevels) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		channel.qosIntervalSec = reportIntervalSec;
		channel.packetLossLevels = packetLossLevels == null ? null : packetLossLevels.clone();
		return 0;
	}

	@Implementation
	protected static synchronized int nGetQoSStatus(int audioChannel, Integer enableAddress) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (enableAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(enableAddress, channel.qos ? 1 : 0);
		return 0;
	}

	@Implementation
	protected static synchronized int nSetOPUSConfig(int audioChannel, OPUSParamsAC params) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (params == null || params.minPtime > params.maxPtime)
			return INVALID_PARAMETERS;
		channel.opus = new OPUSParamsAC();
		copyFields(params, channel.opus, OPUSParamsAC.class);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetOPUSConfig(int audioChannel, OPUSParamsAC params) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (params == null)
			return INVALID_PARAMETERS;
		if (channel.opus != null)
			copyFields(channel.opus, params, OPUSParamsAC.class);
		return 0;
	}

	@Implementation
	protected static synchronized int nSetSILKConfig(int audioChannel, SILKParamsAC params) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (params == null)
			return INVALID_PARAMETERS;
		channel.silk = new SILKParamsAC();
		copyFields(params, channel.silk, SILKParamsAC.class);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetSILKConfig(int audioChannel, SILKParamsAC params) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (params == null)
			return INVALID_PARAMETERS;
		if (channel.silk != null)
			copyFields(channel.silk, params, SILKParamsAC.class);
		return 0;
	}

	/** Channel -1 holds the engine-level redundancy the channels start from. */
	@Implementation
	protected static synchronized int nSetMLRedundancy(int audioChannel, MLRParamsAC params) {
		if (params == null || params.RedundancyLevel < 0)
			return INVALID_PARAMETERS;
		MLRParamsAC stored = new MLRParamsAC();
		copyFields(params, stored, MLRParamsAC.class);
		if (audioChannel == ENGINE_LEVEL) {
			engineRedundancy = stored;
			return 0;
		}
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		channel.redundancy = stored;
		return 0;
	}

	@Implementation
	protected static synchronized int nGetMLRedundancy(int audioChannel, MLRParamsAC params) {
		if (params == null)
			return INVALID_PARAMETERS;
		MLRParamsAC stored;
		if (audioChannel == ENGINE_LEVEL) {
			stored = engineRedundancy;
		} else {
			Channel channel = channels.get(audioChannel);
			if (channel == null)
				return NO_CHANNEL;
			stored = channel.redundancy != null ? channel.redundancy : engineRedundancy;
		}
		if (stored != null)
			copyFields(stored, params, MLRParamsAC.class);
		return 0;
	}

	@Implementation
	protected static synchronized int nSetVoiceEnhancement(int audioChannel, VoiceEnhancementParamsAC params) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (params == null || params.MinBitrate > params.MaxBitrate)
			return INVALID_PARAMETERS;
		channel.voiceEnhancement = new VoiceEnhancementParamsAC();
		copyFields(params, channel.voiceEnhancement, VoiceEnhancementParamsAC.class);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetVoiceEnhancement(int audioChannel, VoiceEnhancementParamsAC params) {
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		if (params == null)
			return INVALID_PARAMETERS;
		if (channel.voiceEnhancement != null)
			copyFields(channel.voiceEnhancement, params, VoiceEnhancementParamsAC.class);
		return 0;
	}

	// ------------------------------------------------------------------ broken connection, callbacks

	/**
	 * Channel -1 sets the timeout for every channel. A started channel that receives nothing for
	 * that many seconds reports it once through the broken connection callback.
	 */
	@Implementation
	protected static synchronized int nSetBrokenConnection(int audioChannel, boolean enable, BrokenConnectionParamsAC params) {
		if (enable && (params == null || params.BrokenConnectionTimeoutSec < 0))
			return INVALID_PARAMETERS;
		int timeout = enable ? params.BrokenConnectionTimeoutSec : 0;
		if (audioChannel == ENGINE_LEVEL) {
			brokenConnectionTimeoutSec = timeout;
			for (Channel channel : channels.values())
				channel.brokenConnectionTimeoutSec = timeout;
			return 0;
		}
		Channel channel = channels.get(audioChannel);
		if (channel == null)
			return NO_CHANNEL;
		channel.brokenConnectionTimeoutSec = timeout;
		return 0;
	}

	@Implementation
	protected static synchronized int nRegisterBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC callback) {
		brokenConnectionCallback = callback;
		return 0;
	}

	@Implementation
	protected static synchronized int nRemoveBrokenConnectionWrapperCallback() {
		brokenConnectionCallback = null;
		return 0;
	}

	@Implementation
	protected static synchronized int nRegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC callback) {
		qosReportCallback = callback;
		return 0;
	}

	@Implementation
	protected static synchronized int nRemoveQoSReportWrapperCallback() {
		qosReportCallback = null;
		return 0;
	}

	@Implementation
	protected static synchronized int nRegisterAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC callback) {
		audioRoutesCallback = callback;
		return 0;
	}

	@Implementation
	protected static synchronized int nRemoveAudioRoutesWrapperCallback() {
		audioRoutesCallback = null;
		return 0;
	}

	@Implementation
	protected static synchronized int nRegisterAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback) {
		audioRouteChangeCallback = callback;
		return 0;
	}

	@Implementation
	protected static synchronized int nRemoveAudioRouteChangeWrapperCallback() {
		audioRouteChangeCallback = null;
		return 0;
	}

	// ------------------------------------------------------------------ route and volume

	/** A route change is reported through the route change callback. */
	@Implementation
	protected static int nSetAudioRoute(int audioRouteState) {
		AudioRouteChangeWrapperCallbackAC callback;
		synchronized (ShadowAudioEngineAC.class) {
			if (audioRouteState < 0 || audioRouteState > 2)
				return INVALID_PARAMETERS;
			boolean changed = audioRoute != audioRouteState;
			audioRoute = audioRouteState;
			loudspeaker = audioRouteState == 1;
			callback = changed ? audioRouteChangeCallback : null;
		}
		if (callback != null)
			callback.AudioRouteChangeWrapperCallback((short) audioRouteState);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetAudioRoute(Integer audioRouteStateAddress) {
		if (audioRouteStateAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(audioRouteStateAddress, audioRoute);
		return 0;
	}

	/** The loudspeaker is the speaker route; turning it off goes back to the receiver. */
	@Implementation
	protected static int nSetLoudspeaker(boolean enableLoudspeaker) {
		return nSetAudioRoute(enableLoudspeaker ? 1 : 0);
	}

	@Implementation
	protected static synchronized int nGetLoudspeaker(Boolean enableLoudspeakerAddress) {
		if (enableLoudspeakerAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setBoolean(enableLoudspeakerAddress, loudspeaker);
		return 0;
	}

	/** The analog receive volume is the device's voice call stream volume. */
	@Implementation
	protected static synchronized int nSetAnalogVolumeRX(int volume) {
		AudioManager am = audioManager();
		if (am == null)
			return NOT_INITIALIZED;
		if (volume < 0 || volume > am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL))
			return INVALID_PARAMETERS;
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
		return 0;
	}

	@Implementation
	protected static synchronized int nGetAnalogVolumeRX(Integer volumeAddress) {
		AudioManager am = audioManager();
		if (am == null)
			return NOT_INITIALIZED;
		if (volumeAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(volumeAddress, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		return 0;
	}

	@Implementation
	protected static synchronized int nGetMaxAnalogVolumeRX(Integer volumeAddress) {
		AudioManager am = audioManager();
		if (am == null)
			return NOT_INITIALIZED;
		if (volumeAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(volumeAddress, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		return 0;
	}

	/** 1 raises the volume one step, 0 lowers it one step, within the stream's range. */
	@Implementation
	protected static synchronized int nSetRelativeVolumeRX(int direction) {
		AudioManager am = audioManager();
		if (am == null)
			return NOT_INITIALIZED;
		if (direction != 0 && direction != 1)
			return INVALID_PARAMETERS;
		int volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + (direction == 1 ? 1 : -1);
		volume = Math.max(0, Math.min(volume, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)));
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
		return 0;
	}

	@Implementation
	protected static synchronized int nSetDigitalVolumeTX(int volume) {
		digitalVolumeTx = volume;
		return 0;
	}

	@Implementation
	protected static synchronized int nGetDigitalVolumeTX(Integer volumeAddress) {
		if (volumeAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(volumeAddress, digitalVolumeTx);
		return 0;
	}

	@Implementation
	protected static synchronized int nSetDigitalVolumeRX(int volume) {
		digitalVolumeRx = volume;
		return 0;
	}

	@Implementation
	protected static synchronized int nGetDigitalVolumeRX(Integer volumeAddress) {
		if (volumeAddress == null)
			return INVALID_PARAMETERS;
		OutParams.setInt(volumeAddress, digitalVolumeRx);
		return 0;
	}

	// ------------------------------------------------------------------ helpers

	private static AudioManager audioManager() {
		return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private static boolean isKnownCodec(CodecAC codec) {
		return codec != null && codec.getCodecMIME() != null
				&& BYTES_PER_MS.containsKey(codec.getCodecMIME().toUpperCase(Locale.US));
	}

	private static AddressAC copy(AddressAC from) {
		AddressAC to = new AddressAC();
		to.setIPHost(from.getIPHost());
		to.setRTPPort(from.getRTPPort());
		to.setRTCPPort(from.getRTCPPort());
		to.setTos(from.getTos());
		return to;
	}

	private static CodecAC copy(CodecAC from) {
		CodecAC to = new CodecAC();
		to.setCodecMIME(from.getCodecMIME());
		to.setCodecPt(from.getCodecPt());
		to.setPtime(from.getPtime());
		return to;
	}

	/** Copies the public fields of a parameter class, as the native side reads and writes them. */
	private static <T> void copyFields(T from, T to, Class<T> type) {
		try {
			for (Field field : type.getFields())
				if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
					field.set(to, field.get(from));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The R-factor of the E-model (ITU-T G.107) in its simplified form: 93.2 less the delay
	 * impairment of a jitter buffer twice the jitter and the loss impairment of G.711 with packet
	 * loss concealment (Ie 0, Bpl 25.1, G.113). A loss at or above the i-th of the channel's
	 * packet loss levels holds it to at most 75 - 25 i, a quarter of the scale lower per level.
	 */
	private static int rFactor(double lossPercent, double jitterMs, int[] packetLossLevels) {
		double delay = 2 * jitterMs;
		double delayImpairment = 0.024 * delay + (delay > 177.3 ? 0.11 * (delay - 177.3) : 0);
		double lossImpairment = 95 * lossPercent / (lossPercent + 25.1);
		double r = Math.min(100, 93.2 - delayImpairment - lossImpairment);
		for (int i = 0; packetLossLevels != null && i < packetLossLevels.length; i++)
			if (lossPercent >= packetLossLevels[i])
				r = Math.min(r, 75 - 25 * i);
		return (int) Math.round(Math.max(0, r));
	}

	private static void reportBrokenConnection(int channelId, int seconds) {
		BrokenConnectionWrapperCallbackAC callback = brokenConnectionCallback;
		if (callback != null)
			callback.BrokenConnectionWrapperCallback(channelId, 0, seconds);
	}

	/**
	 * One audio channel: its settings and, while started, its RTP socket with a sending and a
	 * receiving thread.
	 */
	private static final class Channel {
		final int id;
		AddressAC local = new AddressAC();
		AddressAC remote = new AddressAC();
		final List<CodecAC> recvCodecs = new ArrayList<CodecAC>();
		CodecAC sendCodec;
		volatile int holdMode;
		volatile boolean muted;
		volatile boolean qos;
		volatile int qosIntervalSec;
		volatile int[] packetLossLevels;
		OPUSParamsAC opus;
		SILKParamsAC silk;
		MLRParamsAC redundancy;
		VoiceEnhancementParamsAC voiceEnhancement;
		volatile int brokenConnectionTimeoutSec;

		DatagramSocket rtpSocket;
		Thread sending;
		Thread receiving;

		// statistics, guarded by this
		int packetsSent, octetsSent, packetsReceived, octetsReceived;
		int baseSeq = -1, maxSeq, seqCycles;
		double jitter;
		long lastTransit = Long.MIN_VALUE;

		Channel(int id) {
			this.id = id;
			this.brokenConnectionTimeoutSec = ShadowAudioEngineAC.brokenConnectionTimeoutSec;
		}

		int startMedia() {
			final InetAddress remoteHost;
			try {
				remoteHost = InetAddress.getByName(remote.getIPHost());
				DatagramSocket socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.bind(local.getIPHost() == null ? new InetSocketAddress(local.getRTPPort())
						: new InetSocketAddress(local.getIPHost(), local.getRTPPort()));
				rtpSocket = socket;
			} catch (Exception e) {
				Log.e(TAG, "channel " + id + ": cannot open RTP socket", e);
				return SOCKET_ERROR;
			}
			synchronized (this) {
				packetsSent = octetsSent = packetsReceived = octetsReceived = 0;
				baseSeq = -1;
				seqCycles = 0;
				jitter = 0;
				lastTransit = Long.MIN_VALUE;
			}
			final DatagramSocket socket = rtpSocket;
			final CodecAC codec = sendCodec;
			final int remotePort = remote.getRTPPort();
			sending = new Thread(new Runnable() {
				@Override
				public void run() {
					send(socket, codec, remoteHost, remotePort);
				}
			}, "AC-standin-send-" + id);
			receiving = new Thread(new Runnable() {
				@Override
				public void run() {
					receive(socket);
				}
			}, "AC-standin-recv-" + id);
			sending.setDaemon(true);
			receiving.setDaemon(true);
			sending.start();
			receiving.start();
			return 0;
		}

		void stopMedia() {
			Thread s = sending, r = receiving;
			DatagramSocket socket = rtpSocket;
			sending = null;
			receiving = null;
			if (socket != null)
				socket.close();
			try {
				if (s != null) {
					s.interrupt();
					s.join(2000);
				}
				if (r != null)
					r.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			rtpSocket = null;
		}

		/**
		 * Sends one RTP packet of silence per packet time while the hold mode lets the channel
		 * send (send-and-receive or send-only).
		 */
		private void send(DatagramSocket socket, CodecAC codec, InetAddress host, int port) {
			String mime = codec.getCodecMIME().toUpperCase(Locale.US);
			int ptime = codec.getPtime() > 0 ? codec.getPtime() : 20;
			Integer rate = CLOCK_RATE.get(mime);
			int samplesPerPacket = (rate != null ? rate : 8000) / 1000 * ptime;
			int payload = (int) Math.round(BYTES_PER_MS.get(mime) * ptime);
			int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
			int seq = (int) (Math.random() * 65536);
			long timestamp = 0;
			byte[] packet = new byte[12 + payload];
			long next = System.nanoTime();
			while (!socket.isClosed()) {
				if (holdMode == 0 || holdMode == 1) {
					packet[0] = (byte) 0x80;
					packet[1] = (byte) (codec.getCodecPt() & 0x7f);
					packet[2] = (byte) (seq >> 8);
					packet[3] = (byte) seq;
					putInt(packet, 4, (int) timestamp);
					putInt(packet, 8, ssrc);
					try {
						socket.send(new DatagramPacket(packet, packet.length, host, port));
						synchronized (this) {
							packetsSent++;
							octetsSent += payload;
						}
					} catch (Exception e) {
						if (socket.isClosed())
							return;
						Log.w(TAG, "channel " + id + ": send failed: " + e.getMessage());
					}
					seq = (seq + 1) & 0xffff;
				}
				timestamp += samplesPerPacket;
				next += ptime * 1000000L;
				long sleep = (next - System.nanoTime()) / 1000000L;
				if (sleep > 0) {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		/**
		 * Counts RTP arriving on the local port while the hold mode lets the channel receive
		 * (send-and-receive or receive-only).
		 */
		private void receive(DatagramSocket socket) {
			byte[] buffer = new byte[2048];
			long lastPacket = System.currentTimeMillis();
			boolean brokenReported = false;
			long nextQoSReport = lastPacket;
			int[] reported = new int[2];
			while (!socket.isClosed()) {
				if (System.currentTimeMillis() >= nextQoSReport) {
					int interval = qosIntervalSec;
					nextQoSReport = System.currentTimeMillis() + (interval > 0 ? interval : 1) * 1000L;
					if (qos && interval > 0)
						reportQoS(reported);
				}
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				try {
					socket.setSoTimeout(1000);
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					int timeout = brokenConnectionTimeoutSec;
					long silent = System.currentTimeMillis() - lastPacket;
					if (timeout > 0 && !brokenReported && silent >= timeout * 1000L) {
						brokenReported = true;
						reportBrokenConnection(id, (int) (silent / 1000));
					}
					continue;
				} catch (SocketException e) {
					return;
				} catch (Exception e) {
					Log.w(TAG, "channel " + id + ": receive failed: " + e.getMessage());
					continue;
				}
				lastPacket = System.currentTimeMillis();
				brokenReported = false;
				if (p.getLength() < 12 || (buffer[0] & 0xc0) != 0x80 || !(holdMode == 0 || holdMode == 2))
					continue;
				int seq = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
				long timestamp = getInt(buffer, 4) & 0xffffffffL;
				int pt = buffer[1] & 0x7f;
				count(seq, timestamp, pt, p.getLength() - 12);
			}
		}

		private synchronized void count(int seq, long timestamp, int pt, int payload) {
			packetsReceived++;
			octetsReceived += payload;
			if (baseSeq < 0) {
				baseSeq = seq;
				maxSeq = seq;
			} else {
				int delta = (seq - maxSeq) & 0xffff;
				if (delta > 0 && delta < 0x8000) {
					if (seq < maxSeq)
						seqCycles += 0x10000;
					maxSeq = seq;
				}
			}
			// RFC 3550 interarrival jitter, in timestamp units of the received payload type
			int rate = clockRateOf(pt);
			long arrival = System.nanoTime() / 1000L * rate / 1000000L;
			long transit = arrival - timestamp;
			if (lastTransit != Long.MIN_VALUE) {
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}

		/**
		 * Reports the R-factor of the RTP received since the last report (reported holds the
		 * packets then expected and received): its loss, from the sequence numbers, and the
		 * jitter. Nothing is reported for an interval in which nothing arrived.
		 */
		private void reportQoS(int[] reported) {
			int rFactor;
			synchronized (this) {
				int expected = baseSeq < 0 ? 0 : seqCycles + maxSeq - baseSeq + 1;
				int expectedNow = expected - reported[0];
				int receivedNow = packetsReceived - reported[1];
				reported[0] = expected;
				reported[1] = packetsReceived;
				if (receivedNow <= 0 || expectedNow <= 0)
					return;
				double lossPercent = 100.0 * Math.max(0, expectedNow - receivedNow) / expectedNow;
				double jitterMs = jitter * 1000 / clockRateOf(sendCodec != null ? sendCodec.getCodecPt() : -1);
				rFactor = rFactor(lossPercent, jitterMs, packetLossLevels);
			}
			QoSReportWrapperCallbackAC callback = qosReportCallback;
			if (callback != null)
				callback.QoSReportWrapperCallback(id, rFactor);
		}

		private int clockRateOf(int pt) {
			for (CodecAC codec : recvCodecs) {
				if (codec.getCodecPt() == pt) {
					Integer rate = CLOCK_RATE.get(codec.getCodecMIME().toUpperCase(Locale.US));
					return rate != null ? rate : 8000;
				}
			}
			return 8000;
		}

		synchronized void fill(NetworkStatisticsAC stats) {
			stats.setTransmitPacketCount(packetsSent);
			stats.setTransmitOctetCount(octetsSent);
			stats.setReceivePacketCount(packetsReceived);
			stats.setReceiveOctetCount(octetsReceived);
			int expected = baseSeq < 0 ? 0 : seqCycles + maxSeq - baseSeq + 1;
			int lost = Math.max(0, expected - packetsReceived);
			stats.setCumLost(lost);
			stats.setFractionLost(expected == 0 ? 0 : lost * 256 / expected);
			// jitter in milliseconds
			stats.setJitter((int) (jitter * 1000 / clockRateOf(sendCodec != null ? sendCodec.getCodecPt() : -1)));
			stats.setRoundTrip(0);
		}

		private static void putInt(byte[] b, int off, int v) {
			b[off] = (byte) (v >> 24);
			b[off + 1] = (byte) (v >> 16);
			b[off + 2] = (byte) (v >> 8);
			b[off + 3] = (byte) v;
		}

		private static int getInt(byte[] b, int off) {
			return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
		}
	}
}
