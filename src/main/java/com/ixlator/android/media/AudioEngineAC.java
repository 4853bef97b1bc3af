package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.ixlator.android.media.auxiliary.AGCParamsAC;
import com.ixlator.android.media.auxiliary.AJBParamsAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioInterruptionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioStateChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.DebugRecordingParamsAC;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.ICEWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoEReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RTAParamsAC;
import com.ixlator.android.media.auxiliary.RecordingParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertsParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.SocketParamsAC;
import com.ixlator.android.media.auxiliary.TransportAddressAC;
import com.ixlator.android.media.auxiliary.UIModeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioEngineAC
{
	private final static String TAG = "AC_INFO";

	/**
	 * The version banner is printed at init through nGeneralPrint.
	 */
	static String version = new String("**** ACMVE - JAR\t\t3.22.2.4 ****");
	/**
	 * This is shared by init and initExtended, and cleared only by a successful terminate.
	 */
	private static boolean voiceEngineInitialized = false;
	/**
	 * A file name in app-private storage, used by VEgetStoredStats and VEsetStoredStats.
	 */
	public static String AcmveStoredDataFileName = "AcmveStoredDataFile.dat";
	/**
	 * The context is set by VEsetContext and cleared by terminate. Every context-based helper
	 * needs it to be non-null.
	 */
	public static android.content.Context _context;
	private static boolean debugPrintOn = false;

	private static final String model = Build.MODEL;
	private static final String OSVersionRelease = Build.VERSION.RELEASE;
	private static final int    OSVersionSDK_INT = Build.VERSION.SDK_INT;
	private static final String manufacturer = Build.MANUFACTURER;
	private static final String board = Build.BOARD;
	private static final String cpu_abi = Build.CPU_ABI;
	private static final String device = Build.DEVICE;
	private static final String product = Build.PRODUCT;


    static synchronized String VEgetModel()
    {
    	nInfoPrint( new String("Android Device: " + model + "\n") );
        return model;
    }

    static synchronized String VEgetOSVersion()
    {
    	nInfoPrint( new String("Android Version: " + OSVersionRelease + "\n") );
        return OSVersionRelease;
    }

    static synchronized int VEgetOSVersionSDK()
    {
    	nInfoPrint( new String("Android API: " + OSVersionSDK_INT + "\n") );
        return OSVersionSDK_INT;
    }
    
    static synchronized int deviceSupportBTvalidation()
    {    
	    // support OS and BT features validation
	    if(Integer.parseInt(Build.VERSION.SDK) < 14)
	    {
	    	return 102; // BT error: not supported OS version
	    }
    	// 0 means validation passed, matching "No Error" in ErrorCodeToString.
    	return 0;
    }
    // ------------------------------------------------------------------------------------------//
	static synchronized int VEgetStoredStats(int len, byte[] data)
	{
		// Returns 1 only when exactly len bytes were read in one call. A shorter file, a short
		// read or a missing file all return 0 and leave data untouched.
		boolean isReadOK = true;
		// The bytes are staged in a temporary buffer so the caller's array is written only after a
		// full, successful read. data must hold at least len bytes.
		byte[] _data = new byte[len];

		try {
			// The file is opened from app-private storage through _context, so VEsetContext must
			// have stored a context first.
			FileInputStream in = _context.openFileInput(AcmveStoredDataFileName);

			if (len != in.read(_data)) {isReadOK = false;}

			// The stream is closed only on the normal path. An exception from read skips this
			// close.
			in.close();

		} catch (java.io.IOException ioe) { isReadOK = false;}

		if (isReadOK == false) return 0;

		if (_data == null) return 0;

		// Copies exactly len bytes into the caller's buffer.
		for(int i=0; i<len; i++) {data[i] = _data[i];}

		return 1;
	}
	//---------------------------------------------------------------------------------------//
	static synchronized int VEsetStoredStats(int len, byte[] data)
	{
	    try
        {
            // MODE_PRIVATE replaces any earlier contents, so each save overwrites the whole stored
            // file rather than appending.
            FileOutputStream out = _context.openFileOutput(AcmveStoredDataFileName, Context.MODE_PRIVATE);
            // The whole array is written and len is not used. The file size therefore equals
            // data.length, and VEgetStoredStats only succeeds if it later asks for that same
            // length.
            out.write(data);
            out.close();
        } 
        catch (java.io.IOException io)
        {
            nInfoPrint( new String("Failed to save ACMVE data") );
            // An I/O failure returns 0 and success returns 1, the same convention as
            // VEgetStoredStats.
            return 0;
        }
        return 1;
	}
	//-------------------------------------------------------------------------------------------------//
    @SuppressLint("NewApi")
	static synchronized void VEsetContext(android.content.Context context)
	{
        // The context is stored even when it is null. Later calls that use _context (stored stats,
        // device params, fastPathSupport) then throw until a valid context is set.
        _context = context;
        if (_context == null)
        {
            nInfoPrint( new String("VEsetContext:: Context nativeContext is null") );
            return;
        }
	}
    //-----------------------------------------------------------------------------------------------//
	/**
	 * Find optimum values for frame size and sample rate
	 * and pass them to the JNI layer.
	 */
	public synchronized static int configureDeviceAudioFavoriteParams(int enableDevicePreferredParams, int forceFixedSampleRate)
	{
		
		// Returns 0 without touching the stored favorites when device-preferred params are
		// disabled. Callers cannot tell this apart from success.
		if (enableDevicePreferredParams == 0)
			return 0;
		
		int playSampleRate = -1;
		int recSampleRate = -1;
		
		int playFramesPerBuffer = -1;
		int recFramesPerBuffer = -1;
		
		// A forced rate skips the device probing entirely. It is accepted only if both the
		// recorder and the player report a positive minimum buffer at that rate; otherwise this
		// returns -1 and nothing is passed to setDeviceFavoritesParams.
		if (forceFixedSampleRate != 0)
		{
			// getMinBufferSize returns a size in bytes, and a 16-bit mono frame is 2 bytes, so
			// halving it gives frames. For example, 640 bytes gives 320 frames. The error codes
			// from getMinBufferSize are negative and stay negative after halving, so the check
			// below rejects them.
			int tmpValue = AudioRecord.getMinBufferSize(forceFixedSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)/2;
			if(tmpValue > 0)
			{
				recFramesPerBuffer = tmpValue;
				recSampleRate = forceFixedSampleRate;
			}
			
			tmpValue = AudioTrack.getMinBufferSize(forceFixedSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)/2;
			if(tmpValue > 0)
			{
				playFramesPerBuffer = tmpValue;
				playSampleRate = forceFixedSampleRate;
			}					
			
			// check if forced sample rate supported
			if (recFramesPerBuffer == -1)
			{
				nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported forceFixedSampleRate at recorder");
				return -1;
			}
			
			if (playFramesPerBuffer == -1)
			{
				nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported forceFixedSampleRate at player");
				return -1;
			}
			
			// save FavoriteParams values in JNI layer
			setDeviceFavoritesParams(playSampleRate, recSampleRate, playFramesPerBuffer, recFramesPerBuffer);
			
			return 0;
		}
		
		// Reached only without a forced rate. _context must already be set through VEsetContext,
		// or this line throws on a null context.
		PackageManager packageManager  = _context.getPackageManager();
		AudioManager am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		// check device supports low-latency audio or not
		if (packageManager.hasSystemFeature("android.hardware.audio.low_latency") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// getProperty may return null. In that case playSampleRate or playFramesPerBuffer
			// stays at -1, and the player check below then fails with -1.
			String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if (sampleRate != null)
				playSampleRate = Integer.parseInt(sampleRate);

			String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (framesPerBuffer != null)
				playFramesPerBuffer = Integer.parseInt(framesPerBuffer);

			// On the low-latency path the recorder rate is fixed at 44100 and is not probed. If
			// the recorder rejects that rate, the negative halved size fails the recorder check
			// below.
			recSampleRate = 44100;
			recFramesPerBuffer = AudioRecord.getMinBufferSize(recSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)/2;
		}
		else
		{
	    	// get the optimum audio sample rate & recording buffer size

			for (int sampleRate : new int[] {8000, 16000, 32000, 44100, 48000})
	    	{
				int tmpValue = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)/2;	    			// recording
	    		if(tmpValue > 0)
	    		{
	    			recFramesPerBuffer = tmpValue; // update sample buffer len with device rec start len
	    			recSampleRate = sampleRate;
	    		}

				tmpValue = AudioTrack.getMinBufferSize( sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)/2;
				if(tmpValue > 0)
				{
					playFramesPerBuffer = tmpValue;
					playSampleRate = sampleRate;
				}
	    	}
		}

    	// check if supported
		if (recFramesPerBuffer == -1)
		{
			nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported sample rate at recorder");
			return -1;
		}
		
		if (playFramesPerBuffer == -1)
		{
			nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported sample rate at player");
			return -1;
		}
		
		// save FavoriteParams values in JNI layer
		setDeviceFavoritesParams(playSampleRate, recSampleRate, playFramesPerBuffer, recFramesPerBuffer);
		
		return 0; // everything OK
	}

	/**
	 * Returns 1 if a hardware acoustic echo canceler is available, otherwise 0.
	 */
	public synchronized static int VEgetHwEcAvailible()
	{
		// The API 16 check comes first, because these effect classes exist only from API 16 and
		// short-circuit evaluation keeps older devices from loading them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable())
			return 1;
		return 0;
	}

	/**
	 * Returns 1 if a hardware noise suppressor is available, otherwise 0.
	 */
	public synchronized static int VEgetHwNsAvailible()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable())
			return 1;
		return 0;
	}

	/**
	 * Returns 1 if a hardware automatic gain control is available, otherwise 0.
	 */
	public synchronized static int VEgetHwAgcAvailible()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl.isAvailable())
			return 1;
		return 0;
	}

	/**
	 * Returns a bit mask of the fast audio support:
	 * bit 0 - low latency audio, bit 1 - pro audio.
	 */
	public synchronized static int fastPathSupport()
	{
		// This needs _context to have been set through VEsetContext.
		PackageManager packageManager = _context.getPackageManager();
		// am is not used in the returned value.
		AudioManager am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		// Bit 0 is set for the low-latency feature and bit 1 for the pro-audio feature. For
		// example, a device with both returns 3 and a device with only low latency returns 1.
		int support = packageManager.hasSystemFeature("android.hardware.audio.low_latency") ? 1 : 0;
		// Pro audio is checked only above API 22, so on older devices bit 1 is never set.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && packageManager.hasSystemFeature("android.hardware.audio.pro"))
			support |= 2;
		return support;
	}
		
	//-----------------------JNI CALLS---------------------------------------//
	private synchronized static native int nSetIntegerValue(java.lang.Integer integerValue, int param);
	private synchronized static native int nSetShortValue(Short shortValue, short param);
	private synchronized static native int nSetBooleanValue(Boolean booleanValue, boolean param);

	private synchronized static native int nInit(android.content.Context context);
	private synchronized static native int nInitExtended(EngineConfigurationParamsAC engineParameters, android.content.Context context);
	private synchronized static native int nTerminate();
	  
	private synchronized static native int nCreateAudioChannel(java.lang.Integer audioChannel);
	private synchronized static native int nDestroyAudioChannel(int audioChannel);

	private synchronized static native int nSetLocalAddress(int transportInterface, AddressAC addresses);
	private synchronized static native int nGetLocalAddress(int transportInterface, AddressAC addresses);
	
	private synchronized static native int nSetRemoteAddress(int transportInterface, AddressAC addresses);
	private synchronized static native int nGetRemoteAddress(int transportInterface, AddressAC addresses);

	private synchronized static native int nEnableRTCP(int transportInterface, int rtcpPresent);
	private synchronized static native int nGetRTCPMode(int transportInterface, Integer transportInterfaceStatus);

	private synchronized static native int nGetNetworkStatistics(int channel, NetworkStatisticsAC stats);
	
	private synchronized static native int nStartAudioChannel(int audioChannel);
	private synchronized static native int nStopAudioChannel(int audioChannel);

	private synchronized static native int nStartSendAndReceive(int audioChannel);
	private synchronized static native int nStopSendAndReceive(int audioChannel);

	private synchronized static native int nStartPlayAndRecord();
	private synchronized static native int nStopPlayAndRecord();

	private synchronized static native int nStartAudioRecording();
	private synchronized static native int nStopAudioRecording();

	private synchronized static native int nSetLogLevel(LogLevelParamsAC logging);
	private synchronized static native int nGetLogLevel(LogLevelParamsAC logging);

	private synchronized static native int nHoldAudioChannel(int audioChannel, int holdMode);
	private synchronized static native int nGetHoldAudioChannelMode(int holdMode, Integer holdModeAddress);
	
	private synchronized static native int nSetRecvAudioCodecList(int audioChannel, CodecAC audioCodec);
	private synchronized static native int nGetRecvAudioCodec(int audioChannel, CodecAC audioCodec);

	private synchronized static native int nSetSendAudioCodec(int audioChannel, CodecAC audioCodec);
	private synchronized static native int nGetSendAudioCodec(int audioChannel, CodecAC audioCodec);
	
	private synchronized static native int nSetCodecControl(int audioChannel, int control);
	private synchronized static native int nGetCodecControl(int audioChannel, Integer controlAddress);

	private synchronized static native int nSetVoiceEnhancement(int audioChannel, VoiceEnhancementParamsAC voiceEnhancementParameters);
	private synchronized static native int nGetVoiceEnhancement(int audioChannel, VoiceEnhancementParamsAC voiceEnhancementParameters);

	private synchronized static native int nSetConference(int audioChannel, boolean conference, ConferenceParamsAC conferenceParameters);
	private synchronized static native int nGetConference(int audioChannel, Boolean conferenceAddress, ConferenceParamsAC conferenceParametersAddress);

	private synchronized static native int nSetBrokenConnection(int channel, boolean enable, BrokenConnectionParamsAC brokenConnectionParameters);
	private synchronized static native int nGetBrokenConnection(int channel, Boolean enableAddress, BrokenConnectionParamsAC brokenConnectionParametersAddress);
	
	private synchronized static native int nRegisterBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveBrokenConnectionWrapperCallback();
	
	private synchronized static native int nReceivedRTPPacket(int audioChannel, byte[] buffer, int bufferLength);
	private synchronized static native int nReceivedRTCPPacket(int audioChannel, byte[] buffer, int bufferLength);

	private synchronized static native int nRegisterExternalTransportWrapperCallback(int audioChannel, ExternalTransportWrapperCallbackAC wrapperCallback);
	private synchronized static native int nDeRegisterExternalTransportWrapperCallback(int audioChannel);

	private synchronized static native int nSetICETransaction(int channel, Integer transactionIDAddress, TransportAddressAC audioTransportAddress, SocketParamsAC audioSocketParameters, boolean add);
	
	private synchronized static native int nSendICEMessage(int channel, int transactionID, short[] buffer, int bufferLength);
	private synchronized static native int nSetICECandidate(int channel, int transactionID, int index);
	
	private synchronized static native int nCloseICETransaction(int channel, int transactionID,  boolean addToClosedTransactionList);

	private synchronized static native int nRegisterICEWrapperCallback(ICEWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveICEWrapperCallback();

	private synchronized static native int nSetAudioManagementMode(int audioManagementMode);
	
	private synchronized static native int nAudioInterruptionNotifier(int audioInterruptionNotifier);
	private synchronized static native int nRegisterAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveAudioInterruptionWrapperCallback();

	private synchronized static native int nRegisterAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveAudioRoutesWrapperCallback();
	
	private synchronized static native int nRegisterAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveAudioStateChangeWrapperCallback();

	private synchronized static native int nSetAudioRoute(int audioRouteState);
	private synchronized static native int nGetAudioRoute(Integer audioRouteStateAddress);

	private synchronized static native int nRegisterAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveAudioRouteChangeWrapperCallback();
	
	private synchronized static native int nMuteAudio(int audioChannel, boolean muteAudio);
	private synchronized static native int nGetMuteAudioState(int audioChannel, Boolean muteStateAddress);

	private synchronized static native int nSetDigitalVolumeTX(int volume);
	private synchronized static native int nGetDigitalVolumeTX(Integer volumeAddress);	

	private synchronized static native int nSetDigitalVolumeRX(int volume);
	private synchronized static native int nGetDigitalVolumeRX(Integer volumeAddress);
	
	private synchronized static native int nSetAnalogVolumeRX(int volume);
	private synchronized static native int nGetAnalogVolumeRX(Integer volumeAddress);
	private synchronized static native int nGetMaxAnalogVolumeRX(Integer volumeAddress);
	private synchronized static native int nSetRelativeVolumeRX(int volume); 

	private synchronized static native int nSetBluetooth(boolean enableBluetooth);
	private synchronized static native int nGetBluetooth(Boolean enableBluetoothAddress);
	
	private synchronized static native int nSetLoudspeaker(boolean enableLoudspeaker);
	private synchronized static native int nGetLoudspeaker(Boolean enableLoudspeakerAddress);
	
	private synchronized static native int nSetToneFeedback(int audioChannel, boolean enableTone);
	private synchronized static native int nSetToneSendMode(int audioChannel, int DtmfMode, int playDtmfTone);
	private synchronized static native int nSendTone(int audioChannel, int DtmfCode, int duration);
	private synchronized static native int nStopSendTone(int audioChannel);
	private synchronized static native int nPlayTone(int DtmfCode, int duration);
	private synchronized static native int nStopPlayTone();

	private synchronized static native int nPlayFile(String filePath, short fileFormat, short playMode, int startPoint);
	private synchronized static native int nPausePlayFile(boolean playMode);
	private synchronized static native int nStopPlayFile();
	private synchronized static native int nIsPlayFileActive(Boolean fileStateAddress);

	private synchronized static native int nSendFile(int audioChannel, String filePath, short fileFormat, short playMode, int startPoint);
	private synchronized static native int nPauseSendFile(int audioChannel, boolean playMode);
	private synchronized static native int nStopSendFile(int audioChannel);
	private synchronized static native int nIsSendFileActive(int audioChannel, Boolean fileStateAddress);
	
	private synchronized static native int nRegisterEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveEndOfFileWrapperCallback();

	private synchronized static native int nSetEC(boolean enable, ECParamsAC ecParameters);
	private synchronized static native int nGetEC(Boolean enableAddress, ECParamsAC ecParametersAddress);

	private synchronized static native int nSetTxNS(boolean enable, NSParamsAC nsParameters);
	private synchronized static native int nGetTxNS(Boolean enableAddress, NSParamsAC nsParametersAddress);

	private synchronized static native int nSetRxNS(boolean enable, NSParamsAC nsParameters, int audioChannel);
	private synchronized static native int nGetRxNS(Boolean enableAddress, NSParamsAC nsParametersAddress, int audioChannel);

	private synchronized static native int nSetANC(boolean enable, ANCParamsAC ancParameters);
	private synchronized static native int nGetANC(Boolean enableAddress, ANCParamsAC ancParametersAddress);
	
	private synchronized static native int nSetTxJB(int audioChannel, boolean enable);
	private synchronized static native int nGetTxJB(int audioChannel, Boolean enableAddress);

	private synchronized static native int nSetVad(int audioChannel, boolean enable, VADParamsAC vadParameters);
	private synchronized static native int nGetVad(int audioChannel, Boolean enableAddress, VADParamsAC vadParametersAddress);

	private synchronized static native int nSetRTCPXR(int channel, boolean enableRTCPXR, boolean addVqmonAlert);
	private synchronized static native int nSetRTCPXRAlerts(int channel, boolean addAlert, RtcpXrAlertsParamsAC rtcpXrAlertParameters);
	private synchronized static native int nRegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveRtcpXrAlertWrapperCallback();
	private synchronized static native int nRemoveRtcpXrReportWrapperCallback();

	private synchronized static native int nSetQoSStatus(int channel, boolean enableQoS);
	private synchronized static native int nGetQoSStatus(int channel, Integer enableAddress);
	private synchronized static native int nSetQoSParams(int channel, int reportIntervalSec, int[] packetLossLevels);
	private synchronized static native int nRegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveQoSReportWrapperCallback();

	private synchronized static native int nSetQoEStatus(int channel, boolean enableQoE);
	private synchronized static native int nGetQoEStatus(int channel, Integer enableAddress);
	private synchronized static native int nRegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveQoEReportWrapperCallback();

	private synchronized static native int nSetTxSRTP(int audioChannel, SRTPParamsAC srtpParameters, char[] key);
	private synchronized static native int nSetRxSRTP(int audioChannel, SRTPParamsAC srtpParameters, char[] key);
	private synchronized static native int nStopTxSRTP(int audioChannel);
	private synchronized static native int nStopRxSRTP(int audioChannel);

	private synchronized static native int nTestRtpPacketLoss(int audioChannel, boolean discard, int percent, int mode);	

	private synchronized static native int nSetMLRedundancy(int audioChannel, MLRParamsAC mlrParameters);
	private synchronized static native int nGetMLRedundancy(int audioChannel, MLRParamsAC mlrParametersAddress);
	
	private synchronized static native int nSetRTAConfig(int audioChannel, RTAParamsAC rtaParameters);
	private synchronized static native int nGetRTAConfig(int audioChannel, RTAParamsAC rtaParametersAddress);
	
	private synchronized static native int nSetSILKConfig(int audioChannel, SILKParamsAC silkParameters);
	private synchronized static native int nGetSILKConfig(int audioChannel, SILKParamsAC silkParametersAddress);

	private synchronized static native int nSetSILKRedundancyLevel(int audioChannel, int redundancyLevel);
	private synchronized static native int nGetSILKRedundancyLevel(int audioChannel, Integer redundancyLevelAddress);

	private synchronized static native int nSetOPUSConfig(int audioChannel, OPUSParamsAC opusParameters);
	private synchronized static native int nGetOPUSConfig(int audioChannel, OPUSParamsAC opusParametersAddress);

	private synchronized static native int nSetAJB(int audioChannel, AJBParamsAC ajbParameters);
	private synchronized static native int nGetAJB(int audioChannel, AJBParamsAC ajbParametersAddress);
	
	private synchronized static native int nSetTxAGC(boolean enable, AGCModeAC agcMode);
	private synchronized static native int nGetTxAGC(Boolean enableAddress, AGCModeAC agcModeAddress);
	
	private synchronized static native int nSetRxAGC(int audioChannel, boolean enable, AGCModeAC agcMode);
	private synchronized static native int nGetRxAGC(int audioChannel, Boolean enableAddress, AGCModeAC agcModeAddress);

	private synchronized static native int nSetTxAGCConfig(AGCParamsAC agcdBParameters);
	private synchronized static native int nGetTxAGCConfig(AGCParamsAC agcdBParametersAddress);

	private synchronized static native int nSetRxAGCConfig(int audioChannel, AGCParamsAC agcdBParameters);
	private synchronized static native int nGetRxAGCConfig(int audioChannel, AGCParamsAC agcdBParametersAddress);
	
	private synchronized static native int nStartDebugRecording(DebugRecordingParamsAC debugRecordingParameters);
	private synchronized static native int nStopDebugRecording(int ecLogBitMask, int micLogBitMask);

	private synchronized static native int nStartRecordingCall(RecordingParamsAC recordingParameters);
	private synchronized static native int nStopRecordingCall();

	private synchronized static native int nStartRecordingPlayout(String filePath, short fileFormat, int startPoint, int secondsToRecord);
	private synchronized static native int nStopRecordingPlayout();

	private synchronized static native int nStartRecordingMicrophone(String filePath, short fileFormat, int startPoint, int secondsToRecord);
	private synchronized static native int nStopRecordingMicrophone();

	private synchronized static native int nStartRecordingRxRTP(int audioChannel, String filePath, int secondsToRecord);
	private synchronized static native int nStopRecordingRxRTP(int audioChannel);

	private synchronized static native int nStartRecordingTxRTP(int audioChannel, String filePath, int secondsToRecord);
	private synchronized static native int nStopRecordingTxRTP(int audioChannel);
	
	private synchronized static native int nStartRecordingCallData(String filePath, String[] statsArray);
	private synchronized static native int nStopRecordingCallData();

	private synchronized static native int nParseDataRecordBinFile(String dataRecordFilePath, String csvFilePath);
	
	private synchronized static native int nRegisterAudioCallback(AudioCallbackAC wrapperCallback);
	private synchronized static native int nRemoveAudioCallback();
	private synchronized static native int nSetAudioCallbackStatus(int audioChannel, boolean enable); 

	private synchronized static native int nRegisterEncryptionCallbacks(EncryptionCallbacksAC callbacks);
	private synchronized static native int nRemoveEncryptionCallbacks();
	private synchronized static native int nSetEncryptionCallbacksStatus(int audioChannel, boolean enable);

	private synchronized static native boolean nIsQaRecordingInitialized(int audioChannel, int direction);
	private synchronized static native int nPrepareQaRecording(int audioChannel, int direction, String filePath);
	private synchronized static native int nStartQaRecording(int audioChannel, int direction);
	private synchronized static native int nStopQaRecording(int audioChannel, int direction);

	private synchronized static native int nSetAdvancedJBEnable(int audioChannel, boolean enable);
	
	private synchronized static native int nUnitTest(android.content.Context context);

	public  synchronized static native int nGetVeStatistics();

	public  static native void nDebugPrint(java.lang.String txt);
	public  static native void nInfoPrint(java.lang.String txt);
	public  static native void nGeneralPrint(java.lang.String txt, int level);

	public synchronized static native void nVoiceEngineCall(short[] buffer, short[] index_ring);
	public synchronized static native int nSetGainControl(int gain);
	public synchronized static native int nSetPredefinedGain(int  predefinedGain);
	public synchronized static native void nWrite(int audioChannel, int len, short buffer[]);
	public synchronized static native void nRead(int audioChannel, short buffer[]);
	
	private synchronized static native int nWriteGainCtrlData(byte[] data);
	private synchronized static native void setDeviceFavoritesParams(int playSampleRate, int recSampleRate,
			int playFramesPerBuffer, int recFramesPerBuffer);
	
	public synchronized static native int nStartQaSession();
	public synchronized static native int nStopQaSession();
	
	private synchronized static native int nRegisterUIModeWrapperCallback(UIModeWrapperCallbackAC wrapperCallback);
	private synchronized static native int nRemoveUIModeWrapperCallback();

	//-----------------------JAVA CALLS---------------------------------------//
	
	//*************************************************************************************
	static
	{ 
    	// The native library is loaded once, when the class is first initialised. A load failure
    	// is only logged, so the class still loads and the first native call then fails with
    	// UnsatisfiedLinkError.
    	Log.d(TAG, "\n\n\n"+"Loading Native Audio Library...");
    	try{ System.loadLibrary( "AudioEngineAC" ); } 
		catch (Error e) { Log.e(TAG, "Cannot Load Native Library !!!", e); }        
	}
	//*************************************************************************************
/**
 * <b>Initializes the Voice Engine Audio.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function must be called before using the Voice Engine Audio. The function initializes internal structures of the Voice Engine.</dd>
 *  <dt><b>Usage:</b></dt><dd>This function must be called first before the Voice Engine is used.</dd>
 *  <dt><b>Input:</b></dt><dd>Application context.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 if already initialized, otherwise the result of the native initialization.</dd>
 * </dl>
 */
	public static int init(android.content.Context context) 
	{
		int res = 0;
		// A second init after a successful one is a no-op that returns 0.
		if (voiceEngineInitialized == true)
		{
			nInfoPrint( new String("AC Voice Engine Already Initialized") );
			return res;
		}
		// The version banner is printed before the native init, at level 4.
		nGeneralPrint(new String(version), 4);
		// The flag is set only when nInit returns 0, so after a failed init a retry calls nInit
		// again.
		res = nInit(context);
		if (res == 0)
			voiceEngineInitialized = true;
		return res;
	}

	/**
	 * <b>Initializes the IxlaTor Voice Engine Audio with an engine configuration.</b>
	 * 
	 * <dl>
	 *  <dt><b>Description:</b></dt><dd>This function must be called before using the Voice Engine Audio. The function initializes internal structures of the Voice Engine.</dd>
	 *  <dt><b>Usage:</b></dt><dd>This function must be called first before the Voice Engine is used.</dd>
	 * </dl>
	 */
	public static int initExtended(EngineConfigurationParamsAC engineConfigurationParameters, android.content.Context context) 
	{
		int res = 0;
		// The same once-only guard as init, shared with it through voiceEngineInitialized.
		// Whichever of the two succeeds first wins, and the other returns 0.
		if (voiceEngineInitialized == true)
		{
			nInfoPrint( new String("AC Voice Engine Already Initialized") );
			return res; 
		}
		nGeneralPrint(new String(version), 4);

		// The flag is set only when nInitExtended returns 0, as in init.
		res = nInitExtended(engineConfigurationParameters, context);
		if (res == 0)
			voiceEngineInitialized = true;
		return res;
	}

	//*************************************************************************************
/**
 * <b>Terminates the Voice Engine Audio.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function destroys all internal structures of the Voice Engine Audio and clears the stored context.</dd>
 *  <dt><b>Usage:</b></dt><dd>This function must be called after using the Voice Engine Audio.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */

	public static synchronized int terminate() 
	{
		int res = 0;
		
		// The stored context is cleared even when nTerminate fails, but the initialised flag is
		// cleared only on 0. After a failed terminate, init returns 0 without calling the native
		// side, and context-based helpers throw until VEsetContext is called again.
		res = nTerminate();
		_context = null;

		if(res == 0)
			voiceEngineInitialized = false;
		
		return res;
	}

	//*************************************************************************************
	
/**
 * <b>Creates Audio Channel over the Voice Engine Audio.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function creates a Media Channel object (audio channel resource) in the Voice Engine Audio.</dd>
 *  <dt><b>Restrictions:</b></dt><dd>The Voice Engine Audio must be initialized first.</dd>
 * 	<dt><b>Output:</b></dt><dd>audioChannel - Created audio channel's ID.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
	
	public static synchronized int createAudioChannel(Integer audioChannel)
	{
		// audioChannel is an output holder that the native side fills with the new channel ID.
		return nCreateAudioChannel(audioChannel);
	}

	//*************************************************************************************
	
/**
 * <b>Deletes an already existing Audio Channel over the Voice Engine.</b>
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function deletes all resources used for an existing Audio Channel and invalidates the Audio Channel ID.</dd>
 *  <dt><b>Input:</b></dt><dd>audioChannel - Audio Channel ID that was created by createAudioChannel.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
	
	public static synchronized int destroyAudioChannel(int audioChannel)
	{
		return nDestroyAudioChannel(audioChannel);
	}

	//*************************************************************************************

	/**
	 * This function sets the Local Addresses and Ports for the RTP/RTCP transport sockets.
	 *
	 * @param audioChannel The audio channel ID
	 * @param addresses    The Local RTP/RTCP addresses and ports (see AddressAC) 
	 * @return int         0 - in case of success or an error code.
	 */
	public static int setLocalAddress(int audioChannel, AddressAC addresses)
	{
		return nSetLocalAddress(audioChannel, addresses);
	}

	//*************************************************************************************

	/**
	 * This function gets the Local Addresses and Ports for the RTP/RTCP transport sockets.
	 *
	 * @param audioChannel The audio channel ID
	 * @param addresses    The Local RTP/RTCP addresses and ports (see AddressAC)
	 * @return int         0 - in case of success or an error code.
	 */
	public static int getLocalAddress(int audioChannel, AddressAC addresses)
	{
		return nGetLocalAddress(audioChannel, addresses);
	}

	/**
	 * This function sets the Remote Addresses and Ports for the RTP/RTCP destination.
	 *
	 * @param audioChannel The audio channel ID
	 * @param addresses    The Remote RTP/RTCP addresses and ports (see AddressAC)
	 * @return int         0 - in case of success or an error code.
	 */
	public static int setRemoteAddress(int audioChannel, AddressAC addresses)
	{
		return nSetRemoteAddress(audioChannel, addresses);
	}

	//*************************************************************************************
	
	/**
	 * This function gets the Remote Addresses and Ports for the RTP/RTCP transport sockets.
	 *
	 * @param audioChannel The audio channel ID
	 * @param addresses    The Remote RTP/RTCP addresses and ports (see AddressAC)
	 * @return int         0 - in case of success or an error code.
	 */
	public static int getRemoteAddress(int audioChannel, AddressAC addresses)
	{
		return nGetRemoteAddress(audioChannel, addresses);
	}

	//*************************************************************************************
	
	/**
	 * This function enables using RTP Control Protocol (RTCP) for the audio channel.
	 *
	 * @param audioChannel The audio channel ID
	 * @param rtcpPresent  Usage of RTCP is enabled
	 * @return int         0 - in case of success or an error code.
	 */
	public static int enableRTCP(int audioChannel, int rtcpPresent)
	{
		return nEnableRTCP(audioChannel, rtcpPresent);
	}
	
	//*************************************************************************************
	
	/**
	 * This function returns the RTCP mode for the RTP/RTCP Audio Channel.
	 *
	 * @param audioChannel 	The Audio Channel ID
	 * @param rtcpModeAddr	The variable that will contain the RTCP mode
	 * @return int         	0 - in case of success or an error code.
	 */
	public static int getRTCPMode(int audioChannel, Integer rtcpModeAddr)
	{
		return nGetRTCPMode(audioChannel, rtcpModeAddr);
	}

	//*************************************************************************************
	
	/**
	 * The function retrieves network statistics for an audio channel.
	 *
	 * @param audioChannel The Audio Channel ID
	 * @param stats        The statistics output
	 * @return int         0 - in case of success or an error code.
	 */
	public static int getNetworkStatistics(int audioChannel, NetworkStatisticsAC stats) 
	{
		return nGetNetworkStatistics(audioChannel, stats);
	}
	
	//*************************************************************************************

/**
 *  <b>Starts the RTP/RTCP Audio.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to start the RTP/RTCP Audio Channel resources and to start the I/O streams.</dd>
 *  <dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */

public static int startAudioChannel(int audioChannel)
{
	return nStartAudioChannel(audioChannel);
}
//*************************************************************************************

/**
 * <b>Stops the RTP/RTCP Audio.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to stop the RTP/RTCP Audio Channel resources and to stop the I/O streams.</dd>
 *  <dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
	
public static int stopAudioChannel(int audioChannel)
{
	return nStopAudioChannel(audioChannel);
}

//*************************************************************************************

/**
 * <b>Starts sending and receiving on the audio channel.</b>
 *
 * <dl>
 *  <dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
	
public static int startSendAndReceive(int audioChannel)
{
	return nStartSendAndReceive(audioChannel);
}

//*************************************************************************************

/**
 * <b>Stops sending and receiving on the audio channel.</b>
 *
 * <dl>
 *  <dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */

public static int stopSendAndReceive(int audioChannel)
{
	return nStopSendAndReceive(audioChannel);
}

//*************************************************************************************

/**
 * <b>Start Playout And Recording devices without creating Audio Channel.</b>
 *
 * <dl>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
public static int startPlayAndRecord()
{
	return nStartPlayAndRecord();
}

//*************************************************************************************

/**
 * <b>Stop Playout And Recording devices without creating Audio Channel.</b>
 *
 * <dl>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
public static int stopPlayAndRecord()
{
	return nStopPlayAndRecord();
}
//*************************************************************************************

/**
 * <b>Starts audio recording of the microphone and the playout.</b>
 *
 * <dl>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
public static int startAudioRecording()
{
	return nStartAudioRecording();
}
	
//*************************************************************************************

/**
 * <b>Stops audio recording.</b>
 *
 * <dl>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
public static int stopAudioRecording()
{
	return nStopAudioRecording();
}

//************************************************************************************

/**
 * <b>Set Log Level and Log File.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to set the Voice Engine Audio log level and log file.</dd>
 *  <dt><b>Input:</b></dt><dd>The log parameters (see LogLevelParamsAC).</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
public static int SetLogLevel(LogLevelParamsAC logLevelParamsAC)
{
	return nSetLogLevel(logLevelParamsAC);
}

/**
 * <b>Get Log Level and Log File.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to get the Voice Engine Audio log level and log file.</dd>
 *  <dt><b>Output:</b></dt><dd>The log parameters (see LogLevelParamsAC).</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */

public static int GetLogLevel(LogLevelParamsAC logLevelParamsAC)
{
	return nGetLogLevel(logLevelParamsAC);
}

/**
 * <b>Configure Hold for the audio channel.</b>
 *
 * <dl>
 *  <dt><b>Input:</b></dt><dd> audioChannel - appropriate audio channel ID. <br> holdMode - (see EnumsAC.HoldMode).</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
public static int holdAudioChannel(int audioChannel, EnumsAC.HoldMode holdMode)
{
	// Enum arguments are passed to native code as their getValue() numbers, so a null enum throws
	// before any native call.
	return nHoldAudioChannel(audioChannel, holdMode.getValue());
}

/**
 * This function gets hold audio channel mode.
 *
 * @param audioChannel  The audio channel ID
 * @param holdModeAddr  The current hold mode output
 * @return int          0 - in case of success or an error code.
 */
public static int getHoldAudioChannelMode(int audioChannel, Integer holdModeAddr)
{
	return nGetHoldAudioChannelMode(audioChannel, holdModeAddr);
}

//************************************************************************************

/**
 * <b>Set Receive Audio Codec.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to set the Audio Codec that will be used by the Audio Channel for receiving audio.</dd>
 * 	<dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID. <br> recvCodec - (see CodecAC).</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
**/
public static int setRecvAudioCodecList(int audioChannel, CodecAC recvCodec)
{
	return nSetRecvAudioCodecList(audioChannel, recvCodec);
}

//*************************************************************************************
	
/**
 * <b>Get Receive Audio Codec.</b>
 *
 * <dl>
 *  <dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID.</dd>
 *  <dt><b>Output:</b></dt><dd>recvCodec - The Audio Codec for the receive audio channel.</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */

public static int getRecvAudioCodec(int audioChannel, CodecAC recvCodec)
{
	return nGetRecvAudioCodec(audioChannel, recvCodec);
}
	
//*************************************************************************************

/**
 * <b>Set Send Audio Codec.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to set the Audio Codec that will be used by the Audio Channel for sending audio.</dd>
 * 	<dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID. <br> sendCodec - (see CodecAC)</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */
	
public static int setSendAudioCodec(int audioChannel, CodecAC sendCodec)
{
	return nSetSendAudioCodec(audioChannel, sendCodec);
}
	
//*************************************************************************************

/**
 * <b>Get Send Audio Codec.</b>
 *
 * <dl>
 *  <dt><b>Input:</b></dt><dd>audioChannel - appropriate audio channel ID.</dd>
 *  <dt><b>Output:</b></dt><dd>sendCodec - (see CodecAC).</dd>
 * 	<dt><b>Return Values:</b></dt><dd>0 or an error code.</dd>
 * </dl>
 */

public static int getSendAudioCodec(int audioChannel, CodecAC sendCodec)
{
	return nGetSendAudioCodec(audioChannel, sendCodec);
}

//*************************************************************************************

/**
 * This function sets the codec control mode.
 *
 * @param audioChannel      The audio channel ID
 * @param codecControlMode  The codec control mode (see EnumsAC.CodecControl)
 * @return int          0 - in case of success or an error code. 
 */ 
public static int setCodecControl(int audioChannel, EnumsAC.CodecControl codecControlMode)
{
	return nSetCodecControl(audioChannel, codecControlMode.getValue());
}

/**
 * This function gets the codec control mode.
 *
 * @param audioChannel      The audio channel ID
 * @param codecControlMode  The mode output
 * @return int          0 - in case of success or an error code. 
 */ 
public static int getCodecControl(int audioChannel, Integer codecControlMode)
{
	return nGetCodecControl(audioChannel, codecControlMode);
}

	//*************************************************************************************

	/**
	 * This function configures the Voice Enhancement algorithms.
	 *
	 * @param audioChannel                 The audio channel ID
	 * @param voiceEnhancementParameters   The Voice Enhancement Parameters
	 * @return int                 	   0 - in case of success or an error code.
	 */
	public static int setVoiceEnhancement(int audioChannel, VoiceEnhancementParamsAC voiceEnhancementParameters)
	{
		return nSetVoiceEnhancement(audioChannel, voiceEnhancementParameters);
	}

	//*************************************************************************************

	/**
	 * This function gets voice enhancement parameters.
	 *
	 * @param audioChannel			 The audio channel ID
	 * @param voiceEnhancementParameters The Voice Enhancement Parameters output
	 * @return int                 	 0 - in case of success or an error code.
	 */
	public static int getVoiceEnhancement(int audioChannel, VoiceEnhancementParamsAC voiceEnhancementParameters)
	{
		return nGetVoiceEnhancement(audioChannel, voiceEnhancementParameters);
	}

	//*************************************************************************************

	/**
	 * This function sets the Conference State on or off.
	 *
	 * @param audioChannel             The audio channel ID
	 * @param conference               Conference ON/OFF
	 * @param conferenceParameters    The Conference parameters
	 * @return int                 	   0 - in case of success or an error code.
	 */
	public static int setConference(int audioChannel, boolean conference, ConferenceParamsAC conferenceParameters)
	{
		return nSetConference(audioChannel, conference, conferenceParameters);
	}

	//*************************************************************************************

	/**
	 * This function gets conference parameters.
	 *
	 * @param audioChannel			 The audio channel ID
	 * @param isOnConference  Conference ON/OFF
	 * @param conferenceParameters   The Conference parameters
	 * @return int                 	 0 - in case of success or an error code.
	 */
	public static int getConference(int audioChannel, Boolean isOnConference, ConferenceParamsAC conferenceParameters)
	{
		return nGetConference(audioChannel, isOnConference, conferenceParameters);
	}

	//*************************************************************************************

	/**
	 * This function sets broken connection detection parameters.
	 *
	 * @param audioChannel		  		The audio channel ID
	 * @param enable				Disable/Enable
	 * @param brokenConnectionParameters Broken Connection parameters
	 * @return  int          		0 - in case of success or an error code. 
	 */  
	public static int setBrokenConnection(int audioChannel, boolean enable, BrokenConnectionParamsAC brokenConnectionParameters)
	{
		return nSetBrokenConnection(audioChannel, enable, brokenConnectionParameters);
	}
	
	//*************************************************************************************

	/**
	 * This function retrieves broken connection parameters.
	 *
	 * @param audioChannel			 	The audio channel ID
	 * @param enableAddress				Disable/Enable output
	 * @param brokenConnectionParameters Broken Connection parameters
	 * @return  int                  0 - in case of success or an error code. 
	 */
	public static int getBrokenConnection(int audioChannel, Boolean enableAddress, BrokenConnectionParamsAC brokenConnectionParameters)
	{
		return nGetBrokenConnection(audioChannel, enableAddress, brokenConnectionParameters);
	}

	//*************************************************************************************
	
	/**
	 * This function registers the Broken Connection Wrapper callback.
	 *
	 * @param wrapperCallback          The wrapper callback implementation
	 * @return int                 	 0 - in case of success or an error code.
	 */
	public static int registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC wrapperCallback)
	{
		return nRegisterBrokenConnectionWrapperCallback(wrapperCallback);
	}
	
	//*************************************************************************************

	/**
	 * This function removes Broken Connection callback.
	 * @return int                 0 - in case of success or an error code.
	 */
	public static int removeBrokenConnectionWrapperCallback()
	{
		return nRemoveBrokenConnectionWrapperCallback();
	}

	//*************************************************************************************

/**
 * <b> Received RTP packet indication.</b>
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to pass incoming RTP packet from external transport.</dd>
 *  <dt><b>Input:</b></dt><dd>transportInterface, buffer(packet data), bufferLength.</dd>
 * </dl>
 */
	
public static int ReceivedRTPPacket(int transportInterface, byte[] buffer, int bufferLength)
{
	return nReceivedRTPPacket(transportInterface, buffer, bufferLength);
}

//*************************************************************************************

/**
 * <b> Received RTCP packet indication.</b>
 *
 * <dl>
 *  <dt><b>Description:</b></dt><dd>This function allows to pass incoming RTCP packet from external transport.</dd>
 *  <dt><b>Input:</b></dt><dd>transportInterface, buffer (packet data), bufferLength.</dd>
 * </dl>
 */

public static int ReceivedRTCPPacket(int transportInterface, byte[] buffer, int bufferLength)
{
	return nReceivedRTCPPacket(transportInterface, buffer, bufferLength);
}

//*************************************************************************************

	/**
	 * This function registers the external transport callback, which is called when a packet has to be sent to the network.
	 *
	 * @param audioChannel             The audio channel ID
	 * @param wrapperCallback          The wrapper callback implementation
	 * @return int                 	   0 - in case of success or an error code. 
	 */  
	public static int RegisterExternalTransportWrapperCallback(int audioChannel, ExternalTransportWrapperCallbackAC wrapperCallback)
	{
		return nRegisterExternalTransportWrapperCallback(audioChannel, wrapperCallback);
	}
	
	//*************************************************************************************

	/**
	 * This function removes the external transport callback.
	 * @param audioChannel 	   The audio channel ID
	 * @return int             0 - in case of success or an error code. 
	 */
	public static int DeRegisterExternalTransportWrapperCallback(int audioChannel)
	{
		return nDeRegisterExternalTransportWrapperCallback(audioChannel );
	}
	
	//***************************************************************************************
	
/** 
 *  This function sets ICE Transaction.
 *  
 *  @param transportInterface		 The transport interface to be used
 *  @return int                      0 - in case of success or an error code.
 */
public static int setICETransaction(int transportInterface, Integer callerTransactionID, TransportAddressAC transportAddresses, SocketParamsAC socketParameters, boolean transactionIDFound)
{
	return nSetICETransaction(transportInterface, callerTransactionID, transportAddresses, socketParameters, transactionIDFound);	
}

//***************************************************************************************
/**
 * This function sends ICE message.
 *
 * @param transportInterface 		The transport interface to be used
 * @param transactionID              Transaction (Candidate) ID
 * @param buffer                    Message data
 * @param bufferLength              Message length          
 * @return int                 	    0 - in case of success or an error code.
 */
public static int sendICEMessage(int transportInterface, int transactionID, short[] buffer, int bufferLength)
{
	return nSendICEMessage(transportInterface, transactionID, buffer, bufferLength);
}

//***************************************************************************************

/**
 * This function sets ICE Candidate.
 *
 * @param transportInterface 	The transport interface to be used
 * @param transactionID         Current Valid Transaction ID
 * @param candidateID           Selected Candidate ID for current Transaction          
 * @return int                 	0 - in case of success or an error code.
 */  
public static int setICECandidate(int transportInterface, int transactionID, int candidateID)
{
	return nSetICECandidate(transportInterface, transactionID, candidateID);
}

//***************************************************************************************

/**
 *  This function closes ICE Transaction.
 *
 * @param transportInterface	The transport interface to be used
 * @param transactionID         Transaction ID to be closed.
 * @param addToInvalidTran      Which list the closed transaction is moved to
 *  
 *  @return int                 0 - in case of success or an error code.
 */
public static int closeICETransaction(int transportInterface, int transactionID, boolean addToInvalidTran)
{
	return nCloseICETransaction(transportInterface, transactionID, addToInvalidTran);
}

//***************************************************************************************

/**
 * This function registers the ICE callback.
 *
 * @param wrapperCallback            The wrapper callback implementation
 * @return int                 	     0 - in case of success or an error code.
 */  
public static int registerICEWrapperCallback(ICEWrapperCallbackAC wrapperCallback)
{
	return nRegisterICEWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes ICE callback.
 * @return int                 	0 - in case of success or an error code.
 */
public static int removeICEWrapperCallback()
{
	return nRemoveICEWrapperCallback();
}

//***************************************************************************************

/**
 * This function sets the audio management mode.
 *
 * @param audioManagementMode The audio management mode to be set (see EnumsAC.audioManagementMode)
 * @return int                 0 - in case of success or an error code.
 */
public static int setAudioManagementMode(EnumsAC.audioManagementMode audioManagementMode)
{
	return nSetAudioManagementMode(audioManagementMode.getValue());
}

//***************************************************************************************

/**
 * This function notifies the audio engine for changes in audio interruption.
 *
 * @param audioInterruptionNotifier The audio interruption state (see EnumsAC.audioInterruptionState)
 * @return int                 		0 - in case of success or an error code.
 */
public static int audioInterruptionNotifier(EnumsAC.audioInterruptionState audioInterruptionNotifier)
{
	return nAudioInterruptionNotifier(audioInterruptionNotifier.getValue());
}

//***************************************************************************************

/**
 * This function registers the Audio Interruption Wrapper callback.
 *
 * @param wrapperCallback          The wrapper callback implementation
 * @return int                 	   0 - in case of success or an error code.
 */
public static int registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC wrapperCallback)
{
	return nRegisterAudioInterruptionWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes Audio Interruption callback.
 *
 * @return  int                0 - in case of success or an error code.
 */
public static int removeAudioInterruptionWrapperCallback()
{
	return nRemoveAudioInterruptionWrapperCallback();
}

//***************************************************************************************

/**
 * This function registers the Audio Routes Wrapper callback.
 * @param wrapperCallback          The wrapper callback implementation
 * @return int                 0 - in case of success or an error code.
 */
public static int registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC wrapperCallback)
{
	return nRegisterAudioRoutesWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes Audio Routes Wrapper callback.
 *
 * @return	  int                  0 - in case of success or an error code.
 */
public static int removeAudioRoutesWrapperCallback()
{
	return nRemoveAudioRoutesWrapperCallback();
}

//***************************************************************************************

/**
 * This function registers the Audio State Change Wrapper callback.
 *
 * @param wrapperCallback          The wrapper callback implementation
 * @return int                	   0 - in case of success or an error code.
 */
public static int registerAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC wrapperCallback)
{
	return nRegisterAudioStateChangeWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes Audio State Change Wrapper callback.
 *
 * @return int                 0 - in case of success or an error code.
 */
public static int removeAudioStateChangeWrapperCallback()
{
	return nRemoveAudioStateChangeWrapperCallback();
}

//***************************************************************************************

/**
 * This function sets the audio route state.
 *
 * @param audioRouteState        The audio route state to be set (see EnumsAC.audioRouteState)
 * @return int          	 0 - in case of success or an error code.
 */
public static int setAudioRoute(EnumsAC.audioRouteState audioRouteState)
{
	return nSetAudioRoute(audioRouteState.getValue());
}

//***************************************************************************************

/**
 * This function gets the audio route state.
 * @param audioRouteState  The audio route state output
 * @return int          0 - in case of success or an error code.
 */
public static int getAudioRoute(Integer audioRouteState)
{
	return nGetAudioRoute(audioRouteState);
}

//***************************************************************************************

/**
 * This function registers the Audio Route Change Wrapper callback.
 * @param wrapperCallback          The wrapper callback implementation
 * @return int                 		0 - in case of success or an error code.
 */
public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC wrapperCallback)
{
	return nRegisterAudioRouteChangeWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes Audio Route Change Wrapper callback.
 *
 * @return int                	   0 - in case of success or an error code.
 */
public static int removeAudioRouteChangeWrapperCallback()
{
	return nRemoveAudioRouteChangeWrapperCallback();
}

//***************************************************************************************

/**
 * This function sets mute audio state.
 *
 * @param transportInterface  The transport interface to be used
 * @param muteAudio           Mute/Unmute
 * @return int         0 - in case of success or an error code.
 */
public static int muteAudio(int transportInterface, boolean muteAudio)
{
	return nMuteAudio(transportInterface, muteAudio);
}

//***************************************************************************************

/**
 * This function gets mute audio state.
 *
 * @param audioChannel  The audio channel ID
 * @param muteAudio     Mute state output
 *
 * @return int          0 - in case of success or an error code.
 */
public static int getMuteAudioState(int audioChannel, Boolean muteAudio)
{
	return nGetMuteAudioState(audioChannel, muteAudio);
}

//***************************************************************************************

/** 
 * This function sets Digital Volume for TX stream.
 *
 * @param volume       TX volume
 * @return int         0 - in case of success or an error code.
 */
public static int setDigitalVolumeTX(int volume)
{
	return nSetDigitalVolumeTX(volume);
}

//***************************************************************************************

/** 
 * This function gets Digital Volume for TX stream.
 *
 * @param volume       TX volume output
 * @return int         0 - in case of success or an error code.
 */
public static int getDigitalVolumeTX(Integer volume)
{
	return nGetDigitalVolumeTX(volume);
}

//***************************************************************************************

/** 
 * This function sets Digital Volume for RX stream.
 * @param volume       RX volume
 * @return int         0 - in case of success or an error code.
 */
public static int setDigitalVolumeRX(int volume)
{
	return nSetDigitalVolumeRX(volume);
}

//***************************************************************************************

/** 
 * This function gets Digital Volume for RX stream.
 * @param volume       RX volume output
 * @return int         0 - in case of success or an error code.
 */
public static int getDigitalVolumeRX(Integer volume)
{
	return nGetDigitalVolumeRX(volume);
}

//***************************************************************************************

/**
 * This function sets analog volume for RX stream.
 *
 * @param volume  RX volume
 * @return int 	  0 - in case of success or an error code.
 */
public static int SetAnalogVolumeRX(int volume)
{
	return nSetAnalogVolumeRX(volume);
}

//***************************************************************************************

/**
 * This function gets analog volume for RX stream.
 * @param volume	RX volume output
 * @return int		0 - in case of success or an error code.
 */
public static int GetAnalogVolumeRX(Integer volume)
{
	return nGetAnalogVolumeRX(volume);
}

//***************************************************************************************

/**
 * This function gets maximum analog volume for RX stream.
 *
 * @param maxVolume	  RX maximum volume output
 * @return int 	  0 - in case of success or an error code.
 */
public static int GetMaxAnalogVolumeRX(Integer maxVolume)
{
	return nGetMaxAnalogVolumeRX(maxVolume);
}

//***************************************************************************************

/**
 * This function sets volume for RX stream relative to the current RX volume.
 *
 * @param relativeVolume  The volume value that the user selected
 * @return int 			  0 - in case of success or an error code.
 */
public static int SetRelativeVolumeRX(int relativeVolume)
{
	return nSetRelativeVolumeRX(relativeVolume);
}

//***************************************************************************************

/**
 * This function sets the analog volume UI flag.
 *
 * @param flagUseVolumeUI   whether the volume UI is used for the analog volume
 *
 * @return int 	          always 0
 */
public static int setAnalogVolumeUIFlag( boolean flagUseVolumeUI )
{
	// This only sets a static flag on AudioIF and does not call native code, so it always returns
	// 0 and does not depend on initialisation.
	AudioIF.flagUseVolumeUI = flagUseVolumeUI;
	return 0;
}

//***************************************************************************************

/**
 * This function sets Bluetooth device mode.
 *
 * @param bluetooth  Disable/Enable BT device
 * @return int
 */
public synchronized static int setBluetooth(boolean bluetooth)
{
	return nSetBluetooth(bluetooth);
}

//***************************************************************************************

/**
 * This function gets Bluetooth device mode.
 *
 * @param bluetoothAddr  Bluetooth mode output
 * @return int 	      0 - in case of success or an error code.
 */
public static int getBluetooth(Boolean bluetoothAddr)
{
	return nGetBluetooth(bluetoothAddr);
}

//***************************************************************************************

/**
 * This function sets Loudspeaker device.
 *
 * @param enableLoudspeaker  Disable/Enable Loudspeaker
 * @return int
 */
public synchronized static int setLoudspeaker(boolean enableLoudspeaker)
{
	return nSetLoudspeaker(enableLoudspeaker);
}

//***************************************************************************************

/**
 * This function gets Loudspeaker device mode.
 *
 * @param enableLoudspeakerAddr  Loudspeaker mode output
 * @return int 	      0 - in case of success or an error code.
 */
public static int getLoudspeakerMode(Boolean enableLoudspeakerAddr)
{
	return nGetLoudspeaker(enableLoudspeakerAddr);
}

//***************************************************************************************

/**
 * This function sets tone feedback mode for play channel.
 *
 * @param transportInterface     The transport interface to be used
 * @param enableTone 			 Disable/Enable Tone
 * @return int 	      			 0 - in case of success or an error code.
 */
public static int setToneFeedback(int transportInterface, boolean enableTone)
{
	return nSetToneFeedback(transportInterface, enableTone);
}

//***************************************************************************************

/**
 * This function sets the DTMF mode for the audio channel and the play tone options.
 *
 * @param audioChannel  	The audio channel ID
 * @param toneSendMode           The DTMF mode to be set (see EnumsAC.DtmfMode)
 * @param playDtmfTone  	Disable/Enable Tone
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int setToneSendMode(int audioChannel, EnumsAC.DtmfMode toneSendMode, int playDtmfTone)
{
	return nSetToneSendMode(audioChannel, toneSendMode.getValue(), playDtmfTone);
}

//***************************************************************************************

/**
 * This function sends tones to the remote side.
 *
 * @param transportInterface  The transport interface to be used
 * @param DtmfCode            The DTMF code to be sent
 * @param duration            DTMF duration [msec]
 * @return int 	       0 - in case of success or an error code.
 */
public static int sendTone(int transportInterface, int DtmfCode, int duration)
{
	return nSendTone(transportInterface, DtmfCode, duration);
}

//***************************************************************************************

/**
 * This function stops tone sending.
 *
 * @param transportInterface  The transport interface to be used
 * @return int 	      0 - in case of success or an error code.
 */
public static int stopSendTone(int transportInterface)
{
	return nStopSendTone(transportInterface);
}

//***************************************************************************************

/**
 * This function plays DTMF tones locally.
 *
 * @param DtmfCode   The DTMF code to be played
 * @param duration   DTMF duration [msec]
 * @return int 	      0 - in case of success or an error code.
 */
public static int playTone(int DtmfCode, int duration)
{
	return nPlayTone(DtmfCode, duration);
}

//***************************************************************************************

/**
 * This function stops playing DTMF tones locally.
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int stopPlayTone()
{
	return nStopPlayTone();
}

//***************************************************************************************

/**
 * This function starts playing a file locally.
 *
 * @param fileNameUTF8       The file path to be played
 * @param fileType           The file type (see EnumsAC.FileType)
 * @param mixOption          The mixing option (see EnumsAC.MixOption)
 * @param startPointMs       The start point [msec]
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int playFile(final String fileNameUTF8, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, final int startPointMs)
{
	return nPlayFile(fileNameUTF8, fileType.getValue(), mixOption.getValue(), startPointMs );
}
//***************************************************************************************

/**
 * This function pauses/resumes playing a file.
 *
 * @param isPaused   	      Pause or resume
 * @return int 	      0 - in case of success or an error code.
 */
public static int pausePlayFile(boolean isPaused)
{
	return nPausePlayFile(isPaused);
}

//***************************************************************************************

/**
 * This function stops playing a file.
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int stopPlayFile()
{
	return nStopPlayFile();
}

//***************************************************************************************

/**
 * This function checks whether a file is being played.
 *
 * @param active  The playing state output
 * @return int 	      0 - in case of success or an error code.
 */
public static int isPlayFileActive(Boolean active)
{
	return nIsPlayFileActive(active);
}

//***************************************************************************************


/**
 * This function starts sending a file.
 *
 * @param transportInterface     The transport interface to be used
 * @param filePath          The file path to be sent
 * @param fileType          The file type (see EnumsAC.FileType)
 * @param mixOption         The mixing option (see EnumsAC.MixOption)
 * @param startPointMs      The start point [msec]
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int sendFile(int transportInterface, String filePath, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int startPointMs)
{
	return nSendFile(transportInterface, filePath, fileType.getValue(), mixOption.getValue(), startPointMs);
}

//***************************************************************************************

/**
 * This function pauses/resumes sending a file.
 *
 * @param isPaused   	      Pause or resume
 * @return int 	      0 - in case of success or an error code.
 */
public static int pauseSendFile(int transportInterface, boolean isPaused)
{
	return nPauseSendFile(transportInterface, isPaused);
}

//***************************************************************************************

/**
 * This function stops sending a file.
 *
 * @param transportInterface  The transport interface to be used
 * @return int 	      0 - in case of success or an error code.
 */
public static int stopSendFile(int transportInterface)
{
	return nStopSendFile(transportInterface);
}

//***************************************************************************************

/**
 * This function checks whether a file is being sent.
 *
 * @param transportInterface  The transport interface to be used
 * @param active              The sending state output
 * @return int 	      0 - in case of success or an error code.
 */
public static int isSendFileActive(int transportInterface, Boolean active)
{
	return nIsSendFileActive(transportInterface, active);
}

//***************************************************************************************

/**
 * Register EndOfFile Wrapper callback.
 *
 * @param wrapperCallback          The wrapper callback implementation
 * @return int                 0 - in case of success or an error code.
 */
public static int registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC wrapperCallback)
{
	return nRegisterEndOfFileWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * Removes EndOfFile callback.
 *
 * @return int          0 - in case of success or an error code. 
 */
public static int removeEndOfFileWrapperCallback()
{
	return nRemoveEndOfFileWrapperCallback();
}

//***************************************************************************************

/**
 * This function enables or disables AEC.
 *
 * @param enableEC    Disable/Enable AEC
 * @param ecParameters		Echo Canceller Parameters (see ECParamsAC)
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int setEC(boolean enableEC, ECParamsAC ecParameters)
{
	return nSetEC(enableEC, ecParameters);
}

//***************************************************************************************

/**
 * This function gets AEC mode.
 *
 * @param enableEC    AEC state output
 * @param ecParameters		Echo Canceller Parameters (see ECParamsAC)
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int getEC(Boolean enableEC, ECParamsAC ecParameters)
{
	return nGetEC(enableEC, ecParameters);
}

//***************************************************************************************

/**
 * This function enables NoiseSuppression for the TX stream.
 *
 * @param enableNS      Disable/Enable NS
 * @param nsParameters  NoiseSuppression params (see NSParamsAC)
 * @return int 	        0 - in case of success or an error code.
 */
public static int setTxNS(boolean enableNS, NSParamsAC nsParameters)
{
	return nSetTxNS(enableNS, nsParameters);
}

//***************************************************************************************

/**
 * Noise Cancellation setting; does nothing.
 * @return int 	        always 0
 */
public static int setANC(boolean enableANC, ANCParamsAC nsParameters)
{
	// This method has no native call and the arguments are ignored, so it always returns 0.
	return 0;
}

//***************************************************************************************

/**
 * This function gets NoiseSuppression for the TX stream.
 *
 * @param enableNS      NS state output
 * @param nsParameters  NoiseSuppression params (see NSParamsAC)
 * @return int 	        0 - in case of success or an error code.
 */
public static int getTxNS(Boolean enableNS, NSParamsAC nsParameters)
{
	return nGetTxNS(enableNS, nsParameters);
}

//***************************************************************************************

/**
 * Noise Cancellation query; does nothing.
 * @return int 	        always 0
 */
public static int getANC(Boolean enableANC, ANCParamsAC ancParameters)
{
	// The outputs are not written, so enableANC and ancParameters keep whatever the caller put in
	// them.
	return 0;
}

//***************************************************************************************


/**
 * This function enables NoiseSuppression for the RX stream.
 *
 * @param enableNS     	Disable/Enable NS
 * @param nsParameters 	NoiseSuppression params
 * @param transportInterface 	The transport interface to be used
 *
 * @return int 	       	0 - in case of success or an error code.
 */
public static int setRxNS(boolean enableNS, NSParamsAC nsParameters, int transportInterface)
{
	return nSetRxNS(enableNS, nsParameters, transportInterface);
}

//***************************************************************************************

/**
 * This function gets NoiseSuppression for the RX stream.
 *
 * @param enableNS        NS state output
 * @param nsParameters    NoiseSuppression params (see NSParamsAC)
 * @param audioChannel    The audio channel ID
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int getRxNS(Boolean enableNS, NSParamsAC nsParameters, int audioChannel)
{
	return nGetRxNS(enableNS, nsParameters, audioChannel);
}

//***************************************************************************************

/**
 * This function is used to enable or disable Tx Jitter Buffer.
 *
 * @param transportInterface  The transport interface to be used
 * @param enableJb       Disable/Enable JB
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int setTxJB(int transportInterface, boolean enableJb)
{
	return nSetTxJB(transportInterface, enableJb);
}
//***************************************************************************************

/**
 * This function gets Tx Jitter Buffer status.
 *
 * @param transportInterface The transport interface to be used
 * @param enableJbAddr       JB state output
 * 
 * @return int 	      0 - in case of success or an error code.
 */
public static int getTxJB(int transportInterface, Boolean enableJbAddr)
{
	return nGetTxJB(transportInterface, enableJbAddr);
}

//***************************************************************************************

/**
 * This function enables or disables VAD (Voice activity detection).
 *
 * @param transportInterface  The transport interface to be used
 * @param enableVad           Disable/Enable VAD
 * @param vadParameters             The VAD parameters
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int setVad(int transportInterface, boolean enableVad, VADParamsAC vadParameters)
{
	return nSetVad(transportInterface, enableVad, vadParameters);
}

//***************************************************************************************

/**
 * This function gets VAD (Voice activity detection) status.
 *
 * @param transportInterface  The transport interface to be used
 * @param enableVad           VAD state output
 * @param vadParameters			VAD parameters (see VADParamsAC)
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int getVad(int transportInterface, Boolean enableVad, VADParamsAC vadParameters)
{
	return nGetVad(transportInterface, enableVad, vadParameters);
}

//***************************************************************************************

/**
 * RTCP XR (Real Time Control Protocol Extended Reports) support.
 *
 * @param transportInterface  The transport interface to be used
 * @param disable	          RTCP XR setting
 * @param addVqmonAlert       VQMon alert setting
 *
 * @return int 	               0 - in case of success or an error code.
 */
public static int SetRTCPXR(int transportInterface, boolean disable, boolean addVqmonAlert)
{
	// The flag is passed to native code as given, whatever its Javadoc name suggests.
	return nSetRTCPXR(transportInterface, disable, addVqmonAlert);
}
//***************************************************************************************

/**
 * This function sets RTCP XR Alerts parameters.
 *
 * @param channelId             The audio channel ID
 * @param disable               Alerts setting
 * @param rtcpXrAlertParameters Alerts parameters
 * @return int 0 - in case of success or an error code.
 */
public static int SetRTCPXRAlerts(int channelId, boolean disable, RtcpXrAlertsParamsAC rtcpXrAlertParameters)
{
	return nSetRTCPXRAlerts(channelId, disable, rtcpXrAlertParameters);
}

//***************************************************************************************

/**
 * This function registers the RTCPXR alerts callback.
 *
 * @param wrapperCallback      The callback implementation
 * @return int                 0 - in case of success or an error code.
 */   
public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC wrapperCallback)
{
	return nRegisterRtcpXrAlertWrapperCallback(wrapperCallback);
}
//***************************************************************************************

/**
 * This function registers the RTCPXR report callback.
 *
 * @param wrapperCallback      The callback implementation
 * @return int                 0 - in case of success or an error code.
 */   
public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC wrapperCallback)
{
	return nRegisterRtcpXrReportWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes the RTCPXR alerts callback.
 */   
public static int RemoveRtcpXrAlertWrapperCallback()
{
	return nRemoveRtcpXrAlertWrapperCallback();
}

//***************************************************************************************

/**
 * This function removes the RTCPXR report callback.
 */   
public static int RemoveRtcpXrReportWrapperCallback()
{
	return nRemoveRtcpXrReportWrapperCallback();
}

//***************************************************************************************

/**
 * This function enables or disables QoS.
 *
 * @param enable    Disable/Enable QoS
 *
 * @return int 
 */
public static int setQoSStatus(int transportInterface, boolean enable)
{
	return nSetQoSStatus(transportInterface, enable);
}
//***************************************************************************************

/**
 * This function gets QoS status.
 *
 * @param disable    QoS status output
 *
 * @return int 
 */
public static int getQoSStatus(int transportInterface, Integer disable)
{
	return nGetQoSStatus(transportInterface, disable);
}

//***************************************************************************************

/**
 * This function sets how the channel's QoS is reported.
 *
 * @param reportIntervalSec    Seconds between two QoS reports
 * @param packetLossLevels     Packet loss percentages, ascending, each of which lowers the reported quality
 *
 * @return int 
 */
public static int setQoSParams(int transportInterface, int reportIntervalSec, int[] packetLossLevels)
{
	return nSetQoSParams(transportInterface, reportIntervalSec, packetLossLevels);
}

//***************************************************************************************

/**
 * This function registers the QoS callback.
 *
 * @param wrapperCallback The QoS callback implementation
 */
public static int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC wrapperCallback)
{
	return nRegisterQoSReportWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes the registered QoS callback.
 */
public static int RemoveQoSReportWrapperCallback()
{
	return nRemoveQoSReportWrapperCallback();
}

/**
 * This function enables or disables QoE.
 *
 * @param enable    Disable/Enable QoE
 *
 * @return int 
 */
public static int setQoEStatus(int transportInterface, boolean enable)
{
	return nSetQoEStatus(transportInterface, enable);
}
//***************************************************************************************

/**
 * This function gets QoE status.
 *
 * @param disable    QoE status output
 *
 * @return int 
 */
public static int getQoEStatus(int transportInterface, Integer disable)
{
	return nGetQoEStatus(transportInterface, disable);
}

//***************************************************************************************

/**
 * This function registers the QoE callback.
 *
 * @param wrapperCallback The QoE callback implementation
 */
public static int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC wrapperCallback)
{
	return nRegisterQoEReportWrapperCallback(wrapperCallback);
}

//***************************************************************************************

/**
 * This function removes the registered QoE callback.
 */
public static int RemoveQoEReportWrapperCallback()
{
	return nRemoveQoEReportWrapperCallback();
}

//***************************************************************************************

/**
 * This function sets test lost packets ability to the channel.
 *
 * @param transportInterface channel number
 * @param enable - true means test packet loss.
 * @param percent Percentage of packets to be discarded
 * @param mode
 *
 * @return int 
 */
public static int testRtpPacketLoss(int transportInterface, boolean enable, int percent, int mode)
{
	return nTestRtpPacketLoss(transportInterface, enable, percent, mode);
}

//***************************************************************************************

/**
 * This function enables Secure Real-time Transport protocol for TX.
 *
 * @param transportInterface  The transport interface to be used
 * @param parameters          Parameters of SRTP, including the key
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int SetTxSRTP(int transportInterface, SRTPParamsAC parameters)
{
	// The key is passed separately from parameters.key, so parameters must not be null.
	return nSetTxSRTP(transportInterface, parameters, parameters.key);
}

//***************************************************************************************

/**
 * This function enables Secure Real-time Transport protocol for RX.
 *
 * @param transportInterface  The transport interface to be used
 * @param parameters          Parameters of SRTP, including the key
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int SetRxSRTP(int transportInterface, SRTPParamsAC parameters)
{
	// As in SetTxSRTP, the key is taken from parameters.key, so parameters must not be null.
	return nSetRxSRTP(transportInterface, parameters, parameters.key);
}

//***************************************************************************************

/**
 * Disables Secure Real-time Transport protocol for TX.
 *
 * @param transportInterface  The transport interface to be used
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int StopTxSRTP(int transportInterface)
{
	return nStopTxSRTP(transportInterface);
}

//***************************************************************************************

/**
 * Disables Secure Real-time Transport protocol for RX.
 *
 * @param transportInterface  The transport interface to be used
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int StopRxSRTP(int transportInterface)
{
	return nStopRxSRTP(transportInterface);
}

//***************************************************************************************

/**
 * Set redundancy params for the send channel.
 * @param transportInterface - transport interface to be used
 * @param mlrParameters - redundancy parameters
 * @return
 */
public static int SetMLRedundancy(int transportInterface, MLRParamsAC mlrParameters)
{
	return nSetMLRedundancy(transportInterface, mlrParameters);
}


/**
 * Get redundancy params.
 * @param transportInterface - transport interface to be used
 * @param mlrParametersAddress - redundancy parameters output
 * @return
 */
public static int GetMLRedundancy(int transportInterface, MLRParamsAC mlrParametersAddress)
{
	return nGetMLRedundancy(transportInterface, mlrParametersAddress);
}

//***************************************************************************************
/**
 * Configure RTA
 * @param transportInterface - transport interface to be used
 * @param rta - configuration of RTA
 * @return
 */
public static int SetRTAConfig(int transportInterface, RTAParamsAC rta)
{
	return nSetRTAConfig(transportInterface, rta);	
}
//***************************************************************************************
/**
 * @param transportInterface - transport interface to be used
 * @param rta - configuration of RTA
 * @return
 */
public static int GetRTAConfig(int transportInterface, RTAParamsAC rta)
{
	return nGetRTAConfig(transportInterface, rta);
}
//***************************************************************************************
/**
 * Configure SILK codec
 * @param transportInterface - transport interface to be used
 * @param silkParameters - configuration of SILK codec
 * @return
 */
public static int SetSILKConfig(int transportInterface, SILKParamsAC silkParameters)
{
	return nSetSILKConfig(transportInterface, silkParameters);
}
//***************************************************************************************
/**
 * @param transportInterface - transport interface to be used
 * @param silkParametersAddress - configuration of SILK codec
 * @return
 */
public static int GetSILKConfig(int transportInterface, SILKParamsAC silkParametersAddress)
{
	return nGetSILKConfig(transportInterface, silkParametersAddress);
}
//***************************************************************************************
/**
 * Determine level of SILK redundancy
 * @param transportInterface - transport interface to be used
 * @param redundancyLevel - redundancy level
 * @return
 */
public static int SetSILKRedundancyLevel(int transportInterface, int redundancyLevel)
{
	return nSetSILKRedundancyLevel(transportInterface, redundancyLevel);
}
//***************************************************************************************
/**
 * @param transportInterface - transport interface to be used
 * @param redundancyLevelAddress - redundancy level output
 * @return
 */
public static int GetSILKRedundancyLevel(int transportInterface, Integer redundancyLevelAddress)
{
	return nGetSILKRedundancyLevel(transportInterface, redundancyLevelAddress);
}
//***************************************************************************************
/**
 * Configure OPUS codec
 * @param transportInterface - transport interface to be used
 * @param opusParameters - configuration of OPUS codec
 * @return
 */
public static int SetOPUSConfig(int transportInterface, OPUSParamsAC opusParameters)
{
	return nSetOPUSConfig(transportInterface, opusParameters);
}
//***************************************************************************************
/**
 * @param transportInterface - transport interface to be used
 * @param opusParametersAddress - configuration of OPUS codec
 * @return
 */
public static int GetOPUSConfig(int transportInterface, OPUSParamsAC opusParametersAddress)
{
	return nGetOPUSConfig(transportInterface, opusParametersAddress);
}
//***************************************************************************************

/**
 * Configure Adaptive Jitter Buffer (RX part)
 * @param transportInterface - transport interface to be used
 * @param ajb - configuration of AJB
 * @return
 */
public static int setAJB(int transportInterface, AJBParamsAC ajb)
{
	return nSetAJB(transportInterface, ajb);
}

//***************************************************************************************

/**
 * Get Adaptive Jitter Buffer configuration (RX part)
 * @param transportInterface - transport interface to be used
 * @param ajb - configuration of AJB
 * @return
 */
public static int getAJB(int transportInterface, AJBParamsAC ajb)
{
	return nGetAJB(transportInterface, ajb);
}

//***************************************************************************************

/**
 * This function enables and configures TX Automatic Gain Control (AGC).
 *
 * @param enable  Disable/Enable AGC
 * @param mode    AGC mode
 *
 * @return int 	       0 - in case of success or an error code.
 */
public static int setTxAGC(boolean enable, AGCModeAC mode)
{
	return nSetTxAGC(enable, mode);
}

//***************************************************************************************

/**
 * This function gets TX AGC mode
 *
 * @param enable    AGC state output
 * @param modeAddr  AGC mode output
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int getTxAGC(Boolean enable, AGCModeAC modeAddr)
{
	return nGetTxAGC(enable, modeAddr);
}

//***************************************************************************************

/**
 * This function enables RX AGC.
 * @param audioChannel The audio channel ID
 * @param enable	On / off
 * @param mode      AGC mode
 * @return int      0 - in case of success or an error code.
 */
public static int setRxAGC(int audioChannel, boolean enable, AGCModeAC mode)
{
	return nSetRxAGC(audioChannel, enable, mode);
}

//***************************************************************************************

/**
 * This function gets RX AGC mode
 *
 * @param audioChannel  The audio channel ID
 * @param enableAddr	AGC state output
 * @param modeAddr      AGC mode output
 *
 * @return int 	       0 - in case of success or an error code.
 */
public static int getRxAGC(int audioChannel, Boolean enableAddr, AGCModeAC modeAddr)
{
	return nGetRxAGC(audioChannel, enableAddr, modeAddr);
}

//***************************************************************************************

/**
 * This function sets TX AGC configuration
 *
 * @param parameters  AGC parameters (see AGCParamsAC)
 * @return int 	      0 - in case of success or an error code.
 */
public static int setTxAGCConfig(AGCParamsAC parameters)
{
	return nSetTxAGCConfig(parameters);
}

//***************************************************************************************

/**
 * This function gets TX AGC configuration
 *
 * @param parametersAddr  AGC parameters (see AGCParamsAC)
 *
 * @return int 	      0 - in case of success or an error code.
 */
public static int getTxAGCConfig(AGCParamsAC parametersAddr)
{
	return nGetTxAGCConfig(parametersAddr);
}

//***************************************************************************************

/**
 * This function sets RX AGC configuration
 *
 * @param audioChannel RX RTP Channel number
 * @param parameters  AGC parameters (see AGCParamsAC)
 * @return int 	      0 - in case of success or an error code.
 */
public static int setRxAGCConfig(int audioChannel, AGCParamsAC parameters)
{
	return nSetRxAGCConfig(audioChannel, parameters);
}

//***************************************************************************************

/**
 * This function gets RX AGC configuration
 *
 * @param audioChannel RX RTP Channel number
 * @param parametersAddr  AGC parameters (see AGCParamsAC)
 *
 * @return int            0 - in case of success or an error code.
 */
public static int getRxAGCConfig(int audioChannel, AGCParamsAC parametersAddr)
{
	return nGetRxAGCConfig(audioChannel, parametersAddr);
}

//***************************************************************************************

/**
 * This function starts debug recording.
 *
 * @param parameters Debug Recording Parameters
 * @return int          0 - in case of success or an error code.
 */
public static int startDebugRecording(DebugRecordingParamsAC parameters)
{
	return nStartDebugRecording(parameters);
}

//***************************************************************************************

/**
 * This function stops debug recording.
 *
 * @return int          0 - in case of success or an error code.
 */
public static int stopDebugRecording(int enableEC, int enableNS)
{
	return nStopDebugRecording(enableEC, enableNS);
}

//***************************************************************************************

/**
 * This function starts call recording.
 *
 * @param parameters Call Recording Parameters
 * @return int     0 - in case of success or an error code.
 */
public static int startRecordingCall(RecordingParamsAC parameters)
{
	return nStartRecordingCall(parameters);
}

//***************************************************************************************

/**
 * This function stops call recording.
 *
 * @return int                0 - in case of success or an error code.
 */
public static int stopRecordingCall()
{
	return nStopRecordingCall();
}

//***************************************************************************************
/**
 * This function starts recording of the Playout of the audio engine.
 *
 * @param fileNameUTF8     The file path
 * @param fileType         The file type (see EnumsAC.FileType)
 * @param startPointMs     The start point [msec]
 * @param secondsToRecord  The recording time
 *
 * @return int              0 - in case of success or an error code.
 */
public static int startRecordingPlayout(String fileNameUTF8, EnumsAC.FileType fileType, int startPointMs, int secondsToRecord)
{
	return nStartRecordingPlayout(fileNameUTF8, fileType.getValue(), startPointMs, secondsToRecord);
}

//***************************************************************************************

/**
 * This function stops recording of the Playout of the audio engine.
 *
 * @return int                 0 - in case of success or an error code.
 */
public static int stopRecordingPlayout()
{
	return nStopRecordingPlayout();
}

//***************************************************************************************

/**
 * This function starts recording of the microphone of the audio engine.
 *
 * @param fileNameUTF8     The file path
 * @param fileType         The file type (see EnumsAC.FileType)
 * @param startPointMs     The start point [msec]
 * @param secondsToRecord  The recording time
 * @return int                 0 - in case of success or an error code.
 */
public static int startRecordingMicrophone(String fileNameUTF8, EnumsAC.FileType fileType, int startPointMs, int secondsToRecord)
{
	return nStartRecordingMicrophone(fileNameUTF8, fileType.getValue(), startPointMs, secondsToRecord);
}

//***************************************************************************************

/**
 * This function stops microphone recording
 *
 * @return int                0 - in case of success or an error code.
 */
public static int stopRecordingMicrophone()
{
	return nStopRecordingMicrophone();
}

//***************************************************************************************

/**
 * This function starts RX RTP stream recording.
 *
 * @param transportInterface The transport interface to be used
 * @param fileNameUTF8       The file path
 * @param recordTimer         Recording time
 * @return int                0 - in case of success or an error code.
 */
public static int startRecordingRxRTP(int transportInterface, String fileNameUTF8, int recordTimer)
{
	return nStartRecordingRxRTP(transportInterface, fileNameUTF8, recordTimer);
}

//***************************************************************************************

/**
 * This function stops RX RTP stream recording.
 *
 * @param transportInterface  The transport interface to be used
 * @return int                0 - in case of success or an error code.
 */
public static int stopRecordingRxRTP(int transportInterface)
{
	return nStopRecordingRxRTP(transportInterface);
}

//***************************************************************************************

/**
 * This function starts TX RTP stream recording.
 *
 * @param audioChannel The audio channel ID
 * @param fileNameUTF8 - The file path
 * @param secondsToRecord       Recording time limit in seconds
 * @return int                 0 - in case of success or an error code.
 */
public static int startRecordingTxRTP(int audioChannel, String fileNameUTF8, int secondsToRecord)
{
	return nStartRecordingTxRTP(audioChannel, fileNameUTF8, secondsToRecord);
}

//***************************************************************************************

/**
 * This function stops TX RTP stream recording.
 *
 * @param audioChannel 	  The audio channel ID
 * @return int                0 - in case of success or an error code.
 */
public static int stopRecordingTxRTP(int audioChannel)
{
	return nStopRecordingTxRTP(audioChannel);
}

//***************************************************************************************

/**
 * This function starts Data Recording.
 *
 * @param filePartialPath     The file path
 * @param statisticsToRecord  The statistics to record
 * @return int          0 - in case of success or an error code.
 */
public static int startRecordingCallData(String filePartialPath, String[] statisticsToRecord)
{
	return nStartRecordingCallData(filePartialPath, statisticsToRecord);
}

//***************************************************************************************

/**
 * This function stops Data Recording.

 * @return int          0 - in case of success or an error code.
 */
public static int stopRecordingCallData()
{
	return nStopRecordingCallData();
}

//***************************************************************************************

/**
 * This function parses the given Data Record input file to CSV file.
 *
 * @param dataRecordFilePath the full path to the binary input file
 * @param csvFilePath the full path to the CSV file
 * @return int          0 - in case of success or an error code.
 */
public static int ParseDataRecordBinFile(String dataRecordFilePath, String csvFilePath)
{
	return nParseDataRecordBinFile(dataRecordFilePath, csvFilePath);
}

//***************************************************************************************
/** register audio callback to AC audio engine.
 * 
 * @param wrapperCallback - implementation of AudioCallbackAC class.
 */
public static int RegisterAudioCallback(AudioCallbackAC wrapperCallback)
{
	return nRegisterAudioCallback(wrapperCallback);
}

//***************************************************************************************
/** remove audio callback from AC audio engine.
 * 
 */
public static int RemoveAudioCallback()
{
	return nRemoveAudioCallback();
}

/** Set Audio Callback active/inactive.
 * @param active - callback active flag   
 */
public static int SetAudioCallbackStatus(int audioChannel ,boolean active)
{
	return nSetAudioCallbackStatus(audioChannel, active);
}

//***************************************************************************************

/** register encryption callbacks to AC audio engine.
 @param callbacks - EncryptionCallbacksAC class callbacks implementation.
 */
public static int RegisterEncryptionCallbacks(EncryptionCallbacksAC callbacks) 
{
	return nRegisterEncryptionCallbacks(callbacks);
}

//***************************************************************************************
/**
 * removes encryption callbacks.
 *
 */
public static int RemoveEncryptionCallbacks()
{
	return nRemoveEncryptionCallbacks();
}

//***************************************************************************************
/**
 * Enables/disables encryption callbacks.
 * 
 * @param active - enable/disable encryption callbacks
 */
public static int SetEncryptionCallbacksStatus(int audioChannel, boolean active)
{
	return nSetEncryptionCallbacksStatus(audioChannel, active);
}
	
/**
 * The function indicates whether the channel is initialized for recording
 * @param audioChannel - voice channel number
 * @param flow - recording direction
 */
public static boolean isQaRecordingInitialized(int audioChannel, int flow)
{
	return nIsQaRecordingInitialized(audioChannel, flow);
}

/**
 *  The function prepares file for recording
 * @param audioChannel - voice channel number
 * @param flow - recording direction
 * @param fileNameUTF8 - the file path
 */
public static int prepareQaRecording(int audioChannel, int flow, String fileNameUTF8)
{
	return nPrepareQaRecording(audioChannel, flow, fileNameUTF8);
}
/**
 * The function starts QA recording
 * @param audioChannel - voice channel number
 * @param flow - recording direction
 */
public static int startQaRecording(int audioChannel, int flow)
{
	return nStartQaRecording(audioChannel, flow);
}

/**
 * The function stops QA recording
 * @param audioChannel - voice channel number
 * @param flow - recording direction
 */
public static int stopQaRecording(int audioChannel, int flow)
{
	return nStopQaRecording(audioChannel, flow);
}

//***************************************************************************************
public static int setGainControl(int gain)
{
	return nSetGainControl(gain);
}

//***************************************************************************************
public static int setPredefinedGain(int predefinedGain)
{
	return nSetPredefinedGain(predefinedGain);
}

/**
 * controls the use of the advanced Jitter Buffer
 * @param audioChannel voice channel number
 * @param enable - if true enables the advanced Jitter Buffer
 */
public static int setAdvancedJBEnable(int audioChannel, boolean enable)
{
	return nSetAdvancedJBEnable(audioChannel, enable);
}

/** ME Unit Test
 *
 * @return int 0 - in case of success or an error code.
 */
public static int UnitTest(android.content.Context context)
{
	return nUnitTest(context);
}

/**
 * register UI mode callback to AC voice engine.
 *
 * @param wrapperCallback - implementation of UIModeWrapperCallbackAC class.
 */
public static int RegisterUIModeWrapperCallback(UIModeWrapperCallbackAC wrapperCallback)
{
	return nRegisterUIModeWrapperCallback(wrapperCallback);
}

/**
 * remove UI mode callback from AC voice engine.
 *
 */
public static int RemoveUIModeWrapperCallback()
{
	return nRemoveUIModeWrapperCallback();
}

//****************************************************************************************


	public static String ErrorCodeToString(int errorCode)
	{
		String errString;

		// The codes are grouped as follows: negative codes are Java/JNI-level failures, 0 to 16
		// are engine codes, and 101 and 102 are Bluetooth codes. 102 is the value that
		// deviceSupportBTvalidation returns.
		switch(errorCode)
		{
			// -3 means another API call was already in progress.
			case -3:
				errString = "Another API Is In Process";
				break;

			case -2:
				errString = "Audio Error";
				break;

			case -1:
				errString = "JNI Error";
				break;

			case 0:
				errString = "No Error";
				break;

			case 1:
				errString = "Voice Engine Allocation Error";
				break;

			case 2:
				errString = "Voice Engine Not Initialized";
				break;

			case 3:
				errString = "Initialization Error";
				break;

			case 4:
				errString = "Channel Creation Error";
				break;

			case 5:
				errString = "Destroy Channel Error";
				break;

			case 6:
				errString = "No Channel Available";
				break;

			case 7:
				errString = "Channel Start Error";
				break;

			case 8:
				errString = "Channel Stop Error";
				break;

			case 9:
				errString = "Voice Engine Dtmf Error";
				break;

			case 10:
				errString = "Voice Engine Socket Error";
				break;

			case 11:
				errString = "Start Audio Error";
				break;

			case 12:
				errString = "Invalid Parameters";
				break;

			case 13:
				errString = "No Channel Created";
				break;

			case 14:
				errString = "Playback Manager Error";
				break;

			case 15:
				errString = "Channel Is Started";
				break;

			case 16:
				errString = "Record Mananager Error";
				break;

			// 101 is the unsupported-device Bluetooth code; 102 below is the unsupported-OS one.
			case 101:
				errString = "BT error: not supported device";
				break;

			case 102:
				errString = "BT error: not supported OS version";
				break;
				
			// Any code not listed here, including future native codes, maps to "Unknown Error"
			// rather than throwing.
			default:
				errString = "Unknown Error";
				break;
		}
		return errString;
	}
	
}
