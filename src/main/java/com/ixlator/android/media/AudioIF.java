/*
 * Connects a native audio engine to Android audio. It runs an AudioRecord and an AudioTrack that
 * move 10 ms blocks of mono 16-bit PCM, and it drives AudioManager mode, audio focus, speakerphone
 * and Bluetooth SCO routing. Broadcast receivers follow telephony, headset, A2DP and SCO events
 * and report them to native code through the native callback methods. All state is static and is
 * shared by the class-synchronized entry points, which the native side calls, and by the
 * receivers, which run on the main thread. The expected order is audioInitOS,
 * initAudioSessionAndInterruptionOS, audioStartOS, the recorder and player starts, then
 * audioHandlerOS once per block, and the matching stop, deinit and terminate calls in reverse.
 */
package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class AudioIF {

	// Interruption and route change fixes
	private static TimerTask		mSendFakeTouchTask;
	/**
	 * Timer that runs mSendFakeTouchTask once a second during a VOIP session. It is created in
	 * audioStartOS for audio mode 5. It is cancelled by audioStopOS, or by the task itself the
	 * first time it runs and finds IsTouchTimerOn false.
	 */
	private static Timer			mTouchTimer;
	
	/**
	 * Starts true. audioInitOS clears it when audioUnitMode is positive, and audioTerminateOS sets
	 * it back. While it is false, the recorder and player start/stop methods return -1 without
	 * touching AudioRecord or AudioTrack, and init and terminate skip releasing them.
	 */
	private static boolean          useAndroidAU = true;
		
	// Root PC Audio handler variables
	private static AudioManager       mAudioManager;
	/**
	 * Fetched once in audioInitOS, only when supportBT is true and the field is still null;
	 * audioTerminateOS clears it. isBluetoothAvailable returns false while it is null. printDump
	 * reads its profile states.
	 */
	private static BluetoothAdapter   mBluetoothAdapter;
	private static BluetoothHeadset   mBluetoothHeadset;
	/**
	 * Created in audioInitOS only when Debug is true. With Debug on, the receivers append short
	 * event labels to it, and setBluetoothAvailable prints the list and then clears it.
	 */
	private static ArrayList<String>  intentsList;
	private static BluetoothA2dp      mBluetoothA2dp;
	/**
	 * Set in audioInitOS and read there and in initAudioSessionAndInterruptionOS to find the
	 * current call state, so audioInitOS has to run first. audioTerminateOS clears it.
	 */
	private static TelephonyManager   mTelephonyManager;
	/**
	 * The BluetoothDevice taken from the most recent headset, adapter or A2DP connection intent.
	 * It is passed to setBluetoothAvailable for the device name, and printDump reads its address,
	 * bond state and class.
	 */
	private static BluetoothDevice    device;
	/**
	 * Sticky intent returned when the SCO audio state receiver is registered. It is null if no
	 * such broadcast exists yet. It is read once for the initial SCO state and later by printDump,
	 * so it reflects the time of registration, not the latest SCO change.
	 */
	private static Intent             mAudioManagerEventCurrentValue;
	/**
	 * Result of the last requestAudioFocus loop in audioStartOS. audioStopOS and abandonAudioFocus
	 * give up focus only when it equals AUDIOFOCUS_REQUEST_GRANTED, so a failed request is never
	 * abandoned.
	 */
	private static int                mAudioFocusState;
	
	/**
	 * Starts true and is written only by audioInitOS, and only to false: when mic mode is 0 or the
	 * API level is below 16. It gates adapter lookup, the Bluetooth receivers in
	 * initAudioSessionAndInterruptionOS and their removal in deInitAudioSessionAndInterruptionOS,
	 * and the initial Bluetooth state report.
	 */
	private static boolean supportBT = true;
	
	//**** Platform Debug Variables ****
	private static boolean Debug = false;
	//**********************************
	
	
	// Check device type
	private static final boolean isSamsung   = Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung");
	private static final boolean isVerizon   = Build.BRAND.equals("Verizon") || Build.BRAND.equals("verizon");
	private static final boolean isEvo   	 = Build.BRAND.equals("Evo") || Build.BRAND.equals("htc");
	private static final boolean isMoto   	 = Build.BRAND.equals("MOTO") || Build.BRAND.equals("MOTOROLA");
	private static final boolean isMotoDroidx= Build.MODEL.equals("DROIDX") || Build.BRAND.equals("DROIDx");
	private static final String  model       = Build.MODEL;
	/**
	 * Platform API level, parsed from the Build.VERSION.SDK string. It is compared with
	 * Build.VERSION_CODES constants to gate foreground detection (14), Bluetooth and audio-effect
	 * checks (16) and focus abandonment (8).
	 */
	private static final int     version     = Integer.parseInt(Build.VERSION.SDK);
	
	// Callback to software
	// Interruption listener callback - interruption begun, 0- began, 1 - end
	public static native void  InterruptionListenerOS(int flag);
	// AudioRouteChange listener callback - new Audio route has been set
	public static native void  AudioRouteChangeOS(int newRoute);
	// Bluetooth listener callback - Bluetooth connectivity change, 0 - not available, 1 - available
	public static native void  BluetoothListenerOS(int avail);
	// uiModeDetect listener callback - Activity Foreground/Background change, 0 - background, 1 - foreground
	public static native void  uiModeDetectOS(int foreground);
		
	// Callback to AudioEngine
	public static native int SetFakeMicMode(int state);

	/**
	 * Listener created by each audioInitOS call on API 14 and higher. It forwards foreground and
	 * background changes from ForegroundDetectAC to uiModeDetectOS as 1 or 0. audioTerminateOS
	 * removes the instance that is currently stored.
	 */
	private static ForegroundDetectAC.Listener uiModeListener;
	
	// Audio States
	enum InterruptionState 
	{
		/**
		 * Set to INTERRUPTED when the phone rings or goes off-hook, and back to NOT_INTERRUPTED
		 * when it is idle. audioStartOS refuses to start while the state is INTERRUPTED.
		 */
		INTERRUPTED,
		NOT_INTERRUPTED 
	}
	
	enum BluetoothState 
	{
		/**
		 * NOT_AVAILABLE until a headset profile is usable. AVAILABLE lets a route request start
		 * SCO, and CONNECTING and CONNECTED follow startBluetoothSco and the SCO-connected
		 * broadcast. AVAILABLE_PLAYING marks A2DP streaming when audio started, so SCO waits.
		 * AVAILABLE_POSTGSM marks a call that ended while audio was running, so the next start
		 * uses the receiver.
		 */
		NOT_AVAILABLE,
		AVAILABLE,
		AVAILABLE_POSTGSM,
		AVAILABLE_PLAYING,
		CONNECTING,
		CONNECTED
	}
	
	// Device Bluetooth connection state (headset and A2dp profiles combined)
	enum BluetoothDeviceConnectionState
	{
		/**
		 * Combined headset and A2DP profile state. The headset and A2DP receivers update it only
		 * while mBluetoothState is NOT_AVAILABLE. A transition into HS_connected with A2DP
		 * connected or disconnected calls setBluetoothAvailable, while one into
		 * HS_connected_A2dp_connecting waits until A2DP settles.
		 */
		HS_disconnected_A2dp_disconnected,
		HS_disconnected_A2dp_connecting,
		HS_disconnected_A2dp_connected,

		HS_connecting_A2dp_disconnected,
		HS_connecting_A2dp_connecting,
		HS_connecting_A2dp_connected,
		
		HS_connected_A2dp_disconnected,
		HS_connected_A2dp_connecting,		
		HS_connected_A2dp_connected,
	}
	
	enum audioRouteState {
		 /**
		  * Values of mAudioRoute. getAudioRouteOS maps them to 2 for Bluetooth, 1 for speaker, 0
		  * for receiver and 3 otherwise. These are the same numbers used by requiredAudioRoute and
		  * by AudioRouteChangeOS.
		  */
		 AUDIO_ROUTE_RECEIVER,
		 AUDIO_ROUTE_SPEAKER,
		 AUDIO_ROUTE_BT, 
		 AUDIO_ROUTE_UNDEFINED 
	 }
	
	/**
	 * 1 only after audioStartOS with audio mode 5, and reset to 0 at the top of every
	 * audioStartOS. setAudioRouteOS returns -1 without changing anything unless it is 1.
	 */
	private static int isVoipSession = 0;
	
	public static boolean              flagUseVolumeUI = true; // true for use volume UI
	/**
	 * Maximum index of the voice-call stream. It is read in audioInitOS and again after switching
	 * to MODE_IN_COMMUNICATION, returned by getMaxVolume and used by setVolume as the upper clamp.
	 */
	private static int                 maxVolume;
	private static InterruptionState   interruptionState = InterruptionState.NOT_INTERRUPTED;
	private static BluetoothState      mBluetoothState = BluetoothState.NOT_AVAILABLE;
	/**
	 * The route last applied and reported. audioStartOS resets it to the receiver, setAudioRouteOS
	 * sets speaker or receiver, and the SCO receiver sets Bluetooth once SCO audio connects while
	 * audio is started.
	 */
	private static audioRouteState     mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
	private static BluetoothDeviceConnectionState mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
	/**
	 * The last route asked of setAudioRouteOS: 0 receiver, 1 speaker, 2 Bluetooth. It is stored
	 * before the VOIP check, so later events act on it. The SCO-disconnected handler applies 0 or
	 * 1 after SCO is torn down, and the A2DP not-playing handler reissues 2.
	 */
	private static int                            requiredAudioRoute;
	/**
	 * Audio session id passed to each new AudioTrack and then replaced by that track's id. The
	 * first track starts from 0, which asks the framework to allocate a session, and later tracks
	 * reuse the stored id.
	 */
	private static int                            sessionId;

	/**
	 * True from the startBluetoothSco call in setAudioRouteOS until a route change to speaker or
	 * receiver, or an unexpected SCO disconnection. The SCO-disconnected handler uses it to tell
	 * an unexpected drop from a requested one.
	 */
	private static boolean             isBluetoothStarted = false;
	/**
	 * Name of the current Bluetooth device, "none" at class load. setBluetoothAvailable and the
	 * headset audio-connected event set it, and a headset disconnect sets it to null.
	 * updateBluetoothNameOS returns any of these.
	 */
	private static String              BluetoothName = "none";
	/**
	 * Tracks headset SCO audio from ACTION_AUDIO_STATE_CHANGED. When a call ends, the telephony
	 * receiver resumes only if this is false; otherwise the resume waits for the headset
	 * audio-disconnected event.
	 */
	private static boolean             isBTHSConnected = false;
	private static long                startTime;
	/**
	 * Set and cleared by the A2DP playing-state broadcast. audioStartOS reads it to move AVAILABLE
	 * to AVAILABLE_PLAYING, so voice routing does not start SCO over a running music stream.
	 */
	private static boolean			   isA2dpPlaying = false;
	/**
	 * Volatile because the receivers on the main thread and isAudioActive read it without taking
	 * the class lock. It is true between a successful audioStartOS and audioStopOS or
	 * audioTerminateOS.
	 */
	private static volatile boolean         audioStarted = false;
	public  static boolean                  speakerEnabled;  // true for AudioRouteChangeSpeaker
	/**
	 * Set when a call starts while audio is running, and cleared when a call starts with audio
	 * idle. Whichever of the telephony-idle or headset audio-disconnected handlers resumes the
	 * session clears it and moves Bluetooth to AVAILABLE_POSTGSM.
	 */
	private static boolean				   wasInterruptedDuringCall;
	private static volatile boolean			avoidReset;

    /**
     * Created by the start methods and nulled when creation fails, on player stop and on
     * terminate. audioHandlerOS skips a side whose object is null. All of these methods lock the
     * class, so the handler never sees a half-built object.
     */
    private static volatile AudioTrack player = null;
    private static volatile AudioRecord recorder = null;

    // Sample rates and block sizes
 	private static int TRACK_AUDIO_SAMPLE_FREQ;
	/**
	 * Block sizes are sample rate times BLOCK_LENGTH, truncated toward zero. For example, 16000 Hz
	 * gives 160 samples and 44100 Hz gives 441, while 22050 Hz gives 220.5, which truncates to
	 * 220. getAudioData and playAudioData move exactly one block per call.
	 */
	private static int REC_AUDIO_SAMPLE_FREQ;
    private static int TRACK_BLOCK_SIZE;
    private static int REC_BLOCK_SIZE;

    /**
     * Multiplier applied to getMinBufferSize for both AudioRecord and AudioTrack; a reported
     * minimum of 1280 bytes becomes a 5120-byte buffer.
     */
    private static final int MIN_BUFF_FACTOR = 4;
    private static final double BLOCK_LENGTH = 0.01;    // 10 msec

    // Constants
 	private static final String LG_L5 = "LG-E610";

	/**
	 * True while the fake-touch timer should keep firing. audioStartOS sets it after scheduling;
	 * the first run comes 1000 ms later, so the task already sees true. audioStopOS clears it
	 * after cancelling the timer.
	 */
	private static boolean		IsTouchTimerOn;
	
	
	// this function is called when Audio Unit requests for data.
	static synchronized int audioHandlerOS(short[] recBuffer, short[] recBufferSize, short[] playBuffer, short[] playBufferSize) {

		// Each flag stays 1 unless its side is serviced, so the sum is 2 when neither side ran and
		// 1 when only one did. A side is serviced when its object exists and its size entry is
		// positive.
		int playRetVal = 1;
		int recRetVal = 1;

		if (player != null && playBufferSize[0] > 0) {
			playRetVal = playAudioData(playBuffer, playBufferSize);
			if (playRetVal < 0) {
				AudioEngineAC.nDebugPrint(new String("***Failed to write tracker samples !!!" + playRetVal));
			}
			// A negative write result is logged but the side still counts as serviced, so the
			// return value reflects only which sides ran, not whether their I/O succeeded.
			playRetVal = 0;
		}

		// process recBuffer
		if (recorder != null && recBufferSize[0] > 0) {
			// The recorder side overwrites recBufferSize[0] with the block size. The caller must
			// supply a recBuffer that holds at least REC_BLOCK_SIZE shorts.
			recRetVal = getAudioData(recBuffer, recBufferSize);
			if (recRetVal < 0) {
				AudioEngineAC.nDebugPrint(new String("***Failed to read recorder samples !!!" + recRetVal));
			}
			recRetVal = 0;
		}
		
		// 0 is returned only when both play and rec were serviced
		return playRetVal + recRetVal;
	}

	/**
	 * Reads one block with the default blocking AudioRecord.read, which returns the count of
	 * shorts read or a negative error code. It sets the size entry to REC_BLOCK_SIZE whatever
	 * count was actually read.
	 */
	static int getAudioData(short[] recBuffer, short[] recBufferSize) {
		int retVal;
		retVal = recorder.read(recBuffer, 0, REC_BLOCK_SIZE);

		// it is assumed in the core that when this function is called the
		// buffer length equals the packet length
		recBufferSize[0] = (short)REC_BLOCK_SIZE;

		return retVal;
	}

	/**
	 * playBufferSize[0] serves only as a positive gate: the write always asks for TRACK_BLOCK_SIZE
	 * shorts, whatever the entry holds. It returns -1 for a zero or negative size, otherwise the
	 * AudioTrack.write result.
	 */
	static int playAudioData (short[] playBuffer, short[] playBufferSize) {
		int retVal = -1;

		if (playBufferSize[0] <= 0){
			return retVal;
		}

		retVal = player.write(playBuffer, 0, TRACK_BLOCK_SIZE);

		return retVal;
	}
	
	/**
	 * setThreadPriority with no thread id changes the calling thread, so this has to be called
	 * from the thread that will run audioHandlerOS.
	 */
	static synchronized void setThreadHighPriorityOS(){
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		AudioEngineAC.nDebugPrint(new String("setThreadHighPriorityOS:: success"));		
	}
		
	// Audio Reset	
	static synchronized int audioResetOS(){
		// Logs and returns 0; no recorder, player or routing state changes here.
		AudioEngineAC.nDebugPrint(new String("Audio - Reset"));
			
		return 0;
	}
	
	// Init Root PC Audio
	static synchronized int audioInitOS(int audioUnitMode, int audioSampleFreqCapture, int audioSampleFreqPlay, int audioUnitMicMode){
			
		//Init
		if((audioUnitMicMode == 0) || (version < Build.VERSION_CODES.JELLY_BEAN))
			supportBT = false;
		
		// Any positive audioUnitMode makes the AudioRecord and AudioTrack start methods refuse to
		// run; 0 or below leaves useAndroidAU as it was.
		if(audioUnitMode > 0){
			useAndroidAU = false;
		}
		
		TRACK_AUDIO_SAMPLE_FREQ = audioSampleFreqPlay;
		REC_AUDIO_SAMPLE_FREQ = audioSampleFreqCapture;
	    // Worked example: a play rate of 48000 gives TRACK_BLOCK_SIZE 480, and a capture rate of
	    // 8000 gives REC_BLOCK_SIZE 80.
	    TRACK_BLOCK_SIZE = (int)((double)TRACK_AUDIO_SAMPLE_FREQ*BLOCK_LENGTH);
	    REC_BLOCK_SIZE = (int)((double)REC_AUDIO_SAMPLE_FREQ*BLOCK_LENGTH);

		// Get Context Audio Manager
		if (AudioEngineAC._context != null){
			// Without a context the method returns -1 here. useAndroidAU, supportBT, the rates and
			// the block sizes have already been changed by then.
			mAudioManager = (AudioManager)AudioEngineAC._context.getSystemService(Context.AUDIO_SERVICE);
		}
		else{
			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Context Not Available"));
			return -1;
		}
		
		if(mAudioManager == null){
			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Audio Manager Not Initialized"));
			return -1;
		}
		
		//Get Telephony
		mTelephonyManager = (TelephonyManager)AudioEngineAC._context.getSystemService(Context.TELEPHONY_SERVICE);
		if(mTelephonyManager == null){
			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Telephony Manager Not Initialized"));
		}
		
		// Check the current Telephony Activity State
		if((mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) || (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)){
			// The interruption state is seeded from the current call state. A ringing or off-hook
			// phone makes audioStartOS return -1 until the telephony receiver sees idle.
			interruptionState = InterruptionState.INTERRUPTED;
		}
		else if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
			interruptionState = InterruptionState.NOT_INTERRUPTED;
		}
		
		// MODE_NORMAL is applied at init; audioStartOS later switches to MODE_IN_COMMUNICATION for
		// VOIP, and audioStopOS returns to normal.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		
		// Initialize Bluetooth
		if(mBluetoothAdapter == null)
		{
			// A RuntimeException from getDefaultAdapter is logged and leaves the adapter null, so
			// isBluetoothAvailable reports false and the state becomes NOT_AVAILABLE.
			if(supportBT){
				try{
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}catch(RuntimeException e){
					AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Can't get default bluetooth adapter"));
				}
			}
		}
			
		// Initialize the HS and A2dp states
		isBluetoothStarted         = false;
		// SCO-started, A2DP-playing and combined profile state are reset on every init, so flags
		// left by a previous session do not steer routing or the receivers.
		isA2dpPlaying              = false;
		mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
		
		// Initialize State and Broadcast Event
		if(supportBT){
			// Bluetooth counts as available only when SCO is usable outside phone calls and the
			// headset profile is connected. Each of the three outcomes sets mBluetoothState and
			// reports 1 or 0 through BluetoothListenerOS.
			if(mAudioManager.isBluetoothScoAvailableOffCall()){
				if(isBluetoothAvailable()){
					mBluetoothState = BluetoothState.AVAILABLE;
					AudioEngineAC.nDebugPrint(new String("Bluetooth State: AVAILABLE "));
					BluetoothListenerOS(1);
				}
				else{
					mBluetoothState = BluetoothState.NOT_AVAILABLE;
					AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
					BluetoothListenerOS(0);
				}
			}
			else{
				mBluetoothState = BluetoothState.NOT_AVAILABLE;
				AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
				AudioEngineAC.nDebugPrint(new String("isBluetoothScoAvailableOffCall:" + mAudioManager.isBluetoothScoAvailableOffCall()));
				BluetoothListenerOS(0);
			}
		}
		else{
			mBluetoothState = BluetoothState.NOT_AVAILABLE;
			AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE version < 16"));
			BluetoothListenerOS(0);
		}
		
		// The list exists only when Debug is set; the receivers append to it only under the same
		// flag.
		if(Debug)
			intentsList = new ArrayList<String>();
		
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		
		// Releases a recorder or player left from an earlier session, so audioStartRecorderOS and
		// audioStartPlayerOS build fresh objects.
		if(useAndroidAU){
			
			// Reset audio unit
			if(recorder != null){
				recorder.release();
				recorder = null;
			}
			
			if(player != null){
				player.release();
				player = null;
			}
		}
		
		//
		// Listen to foreground/background changes
		//
		if(version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Both callbacks forward straight to native code: 1 for foreground, 0 for background.
			uiModeListener = new ForegroundDetectAC.Listener() {

				@Override
				public void onBecameForeground() {
					uiModeDetectOS(1);
				}

				@Override
				public void onBecameBackground() {
					uiModeDetectOS(0);
				}
			};
			ForegroundDetectAC.get(AudioEngineAC._context).addListener(uiModeListener);
		}

		//
		// report whether the device has AEC, AGC and NS
		//
		if (version >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// The availability of the three audio effects is only logged; no effect is attached to
			// the recorder.
			AudioEngineAC.nDebugPrint(new String("Device implements acoutic echo canceler: " + AcousticEchoCanceler.isAvailable()));
			AudioEngineAC.nDebugPrint(new String("Device implements automatic gain control: " + AutomaticGainControl.isAvailable()));
			AudioEngineAC.nDebugPrint(new String("Device implements noise suppresion: " + NoiseSuppressor.isAvailable()));
		}
		
		// Init leaves audio stopped, so audioStartOS is the next step and the stop methods return
		// -1 until it succeeds.
		audioStarted = false;
		AudioEngineAC.nDebugPrint(new String("Audio Initialized"));
		
		return 0;
	}	

	// DeInit Root PC Audio
	static synchronized int audioTerminateOS(){
					
		//
		// Stop listening to foreground/background changes
		//
		if(version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			ForegroundDetectAC.get(AudioEngineAC._context).removeListener(uiModeListener);
			
		// audioStopOS restores the receiver route, gives up focus, stops the touch timer and
		// resets the mode. It runs only if audio was started.
		if(audioStarted){
			// Stop Audio
			audioStopOS();
			AudioEngineAC.nDebugPrint(new String("deinit:: audioStarted == true"));
		}
		
		audioStarted = false;
		
		// Releases any recorder or player that the stop methods have not already released and
		// nulled.
		if (useAndroidAU){
			// Reset Android AU
			if(recorder != null){
				recorder.release();
				recorder = null;
			}
				
			if(player != null){
				player.release();
				player = null;
			}
		}
		
		// Restores the default, so the next audioInitOS decides again from its audioUnitMode.
		useAndroidAU = true;
		
		//Remove Bluetooth Profile
		mBluetoothHeadset = null;
		// The receivers registered by initAudioSessionAndInterruptionOS stay registered until
		// deInitAudioSessionAndInterruptionOS is called; this method does not remove them.
		mBluetoothA2dp = null;
		
		// Release Audio manager
		mAudioManager = null;
		
		// Release Telephony and Bluetooth
		mTelephonyManager = null;
		// Clearing the adapter lets the next audioInitOS fetch it again, because that method only
		// fetches when the field is null.
		mBluetoothAdapter = null;
	
		AudioEngineAC.nDebugPrint(new String("Audio Released"));
		
		return 0;
	}	
	
	// Audio Start Unit
	@SuppressLint("NewApi")
	static synchronized int audioStartOS(int audioUnitRouteMode, int audioUnitMode){
		// Initial delay and period, in milliseconds, of the fake-touch timer scheduled for VOIP
		// sessions.
		long TouchDelay = 1000;
		
		// Cleared before the checks below, so an early -1 return also leaves setAudioRouteOS
		// disabled.
		isVoipSession = 0;
		
		// No start while a call is ringing or active; the telephony receiver clears the state on
		// idle.
		if((interruptionState == InterruptionState.INTERRUPTED)){
			AudioEngineAC.nDebugPrint(new String("audioStopOS: audio is interrupted"));			
			return -1;
		}

		// A second start without an audioStopOS in between returns -1 and leaves the running
		// session as it is.
		if(audioStarted){
			AudioEngineAC.nDebugPrint(new String("***Failed: Audio already started !!!"));
			return -1;
		}
		
		// If A2DP music is streaming to an available headset, the state becomes AVAILABLE_PLAYING.
		// setAudioRouteOS(2) then only logs. When the A2DP receiver sees playback stop, it returns
		// to AVAILABLE and calls setAudioRouteOS(2, 0), which starts SCO.
		if((isA2dpPlaying == true) && (mBluetoothState == BluetoothState.AVAILABLE) && (mAudioManager.isBluetoothA2dpOn())){
			mBluetoothState = BluetoothState.AVAILABLE_PLAYING;
			AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_PLAYING"));

		}
		
		//Handle AudioFocus
		mAudioFocusState = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		// The focus state starts as FAILED, so the loop below runs at least once.
		AudioEngineAC.nDebugPrint(new String("Request Audio Focus"));
		
		int i;
		i = 0;
		
		// Request Audio focus gain, up to 2000 attempts
		while((mAudioFocusState != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) && (i<2000)){

			// Each try is a synchronous call with no pause between tries, and the loop stops as
			// soon as the result is GRANTED. With a null listener, no focus-loss callback reaches
			// this class.
			mAudioFocusState = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);	

			i++;
		}
		
		
		//Debug the Audio Focus result
		switch(mAudioFocusState){
			case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
				AudioEngineAC.nDebugPrint(new String("AudioManager.AUDIOFOCUS_REQUEST_FAILED"));
				break;
			case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
				AudioEngineAC.nDebugPrint(new String("AudioManager.AUDIOFOCUS_REQUEST_GRANTED"));
				break;
			default:
				break;
		}
		// i is the number of focus requests made: 1 when the first was granted, 2000 when all of
		// them failed.
		AudioEngineAC.nDebugPrint(new String("Number of AF Requests = " + i));

		
		// Mode 5 is the only mode that selects MODE_IN_COMMUNICATION, enables setAudioRouteOS and
		// starts the touch timer; every other mode uses MODE_NORMAL.
		if(audioUnitMode == 5){
			//VOIP Session
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			isVoipSession = 1;
			// Re-read after the mode change so setVolume clamps against the value in communication
			// mode.
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			
			// A new Timer is created for each VOIP start; audioStopOS cancels it.
			mTouchTimer = new Timer();
			mSendFakeTouchTask = new TimerTask(){
				@Override
				public void run() {
					// While the flag is set, each run injects a single ACTION_DOWN pointer event
					// at (-100, -100) through Instrumentation.sendPointerSync. Any exception is
					// logged and the timer keeps running.
					if (IsTouchTimerOn){
						try {
							Instrumentation instrumentation = new Instrumentation();
							long eventTime;
							eventTime = SystemClock.uptimeMillis();
							instrumentation.sendPointerSync(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, -100.0f, -100.0f, 0));
						}
						catch (Exception e){
							Log.d("AC_DEBUG", "ERROR::Touch Exception");
						}
					} 
					else{
						// Once the flag is false, the task cancels and purges its own timer, so it
						// stops without audioStopOS.
						mTouchTimer.cancel();
						mTouchTimer.purge();
					}
				}
			};
			
			// The first run comes after 1000 ms and the next ones every 1000 ms after that.
			mTouchTimer.schedule(mSendFakeTouchTask, TouchDelay, TouchDelay);
			IsTouchTimerOn = true;
			
		}
		else{
			mAudioManager.setMode(AudioManager.MODE_NORMAL);	
		}
		
		// Each start reports the receiver route until setAudioRouteOS or the SCO receiver changes
		// it.
		mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
		audioStarted = true;
		
		
		// Picks the first route from the Bluetooth state. Any state other than NOT_AVAILABLE
		// chooses Bluetooth (2), except AVAILABLE_POSTGSM, which chooses the receiver and returns
		// the state to AVAILABLE.
		if(isVoipSession == 1){
			
			 switch(mBluetoothState)
			 {
			 	case NOT_AVAILABLE:
			 		// AudioManager.MODE_NORMAL has the value 0, so a Bluetooth request (2) with no
			 		// Bluetooth falls back to the receiver. For example, audioUnitRouteMode 1
			 		// stays 1 (speaker) and 2 becomes 0.
			 		requiredAudioRoute = (audioUnitRouteMode == 2) ? AudioManager.MODE_NORMAL : audioUnitRouteMode;
			 		break;
			 	case AVAILABLE:
			 		requiredAudioRoute = 2;
			 		break;
			 	case AVAILABLE_POSTGSM:
			 		// After a call that interrupted the session, the first start uses the
			 		// receiver; the state reset means later route requests may use Bluetooth
			 		// again.
			 		requiredAudioRoute = AudioManager.MODE_NORMAL;
			 		mBluetoothState = BluetoothState.AVAILABLE;
			 		break;
			 	case AVAILABLE_PLAYING:
			 		requiredAudioRoute= 2;
			 		break;
			 	case CONNECTING:
			 		requiredAudioRoute= 2;
			 		break;
			 	case CONNECTED:
			 		requiredAudioRoute= 2;
			 		break;		 		
			 	default:
			 		requiredAudioRoute = (audioUnitRouteMode == 2) ? AudioManager.MODE_NORMAL : audioUnitRouteMode;
			 		break;
			 }
			 
			// Passing 1 as fromAudioEngine skips the SetFakeMicMode(0) call in the
			// speaker/receiver branch.
			setAudioRouteOS(requiredAudioRoute, 1);
		}
		
		
		return 0;	
	}
	
	// Start audio Recorder
	static synchronized int audioStartRecorderOS(){
		// Needs useAndroidAU; it does not check audioStarted, so the recorder can be started
		// before or after audioStartOS.
		if(useAndroidAU){
			
			// Init recorder
			// Channel input configuration is mono.
			// Set buffer size = 4 times the minimum.
			int recMinBuffSize = AudioRecord.getMinBufferSize(REC_AUDIO_SAMPLE_FREQ,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::AudioRecord buffer Size = " + recMinBuffSize));
			
			// getMinBufferSize returns a negative error code when it cannot use this rate and
			// format, so that case is caught here before the recorder is built.
			if (recMinBuffSize < 0) {
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to get min recorder buffer size"));
				return -1;
			}
			
			try {
				// The buffer size is in bytes, four times the reported minimum. A bad argument is
				// caught and returns -1 with recorder unchanged.
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, REC_AUDIO_SAMPLE_FREQ,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						MIN_BUFF_FACTOR * recMinBuffSize);
			} catch (IllegalArgumentException e) {
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to initialize audio record interface"));
				return -1;
			}

			// Check that the recorder has been successfully created
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				// A recorder that did not initialize is released and nulled, so audioHandlerOS
				// skips capture.
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to initialize audio input"));
				recorder.release();
				recorder = null;

				return -1;
			} else {
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Audio Recorder intialized"));
			}

			// Start recording
			try {
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Start Recorder"));
				// startRecording throws IllegalStateException if the recorder is not ready; that
				// case returns -1.
				recorder.startRecording();
			} catch (java.lang.IllegalStateException e) {
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to start audio interface"));
				return -1;
			}
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed - useAndroidAU is not set"));
			return -1;
		}
		return 0;
	}
	
	// Start audio Player
	static synchronized  int audioStartPlayerOS(int streamType){
		// Needs useAndroidAU; streamType is passed straight to AudioTrack, so the caller picks the
		// stream whose volume and routing apply.
		if(useAndroidAU){
			try {

				// Init Tracker
				int trackMinBuffSize = AudioTrack.getMinBufferSize(
						TRACK_AUDIO_SAMPLE_FREQ,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

		        // A negative value is an error code from getMinBufferSize, not a size.
		        if (trackMinBuffSize < 0) {
		            AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to get min tracker buffer size"));
		            return -1;
		        }

		        // Channel output configuration is mono.
				// Set buffer size = 4 times the minimum.
		        player = new AudioTrack(streamType,
		        		TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO,
		        		AudioFormat.ENCODING_PCM_16BIT,
		        		MIN_BUFF_FACTOR * trackMinBuffSize, AudioTrack.MODE_STREAM, sessionId);
		        // Stores the session the framework assigned, so the next player reuses it.
		        sessionId = player.getAudioSessionId();

		        // The playback rate is set to the rate the track was created with.
		        player.setPlaybackRate(TRACK_AUDIO_SAMPLE_FREQ);

		        // Check that the player has been successfully created
				if (player.getState() != AudioTrack.STATE_INITIALIZED) {
					// A player that did not initialize is released and nulled, so audioHandlerOS
					// skips playback.
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to initialize audio output"));
					player.release();
					player = null;
					return -1;
				} else {
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Audio Player intialized"));
				}
		    }
		    catch(IllegalArgumentException e){
		    	AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to initialize audio track interface"));
		    	return -1;
		    }
		    
		    // Start Playing
		    try {
				AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Start Player"));
				// Flushes before play so the track starts from an empty buffer.
				player.flush();
				player.play();
			} catch (IllegalStateException e) {
				AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to start audio interface"));
				return -1;
			}
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed - useAndroidAU is not set"));
			return -1;
		}
		
		return 0;	
	}

	// Stop audio Recorder
	static synchronized int audioStopRecorderOS(){
		// Requires audioStarted, so the recorder has to be stopped before audioStopOS clears that
		// flag; afterwards this returns -1. If stop throws, the recorder is not released.
		if(audioStarted && useAndroidAU){

			// Stop recording
			try {
				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Stopping Recorder"));
				if (recorder != null)
					recorder.stop();

			} catch (IllegalStateException e) {
				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Failed to stop recorder"));
				return -1;
			}

			if (recorder != null) {
				recorder.release();
			}
			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Recorder stopped and released"));
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Failed to stop Recorder - audio didnt start or useAndroidAU is not set"));
			return -1;
		}

		return 0;
	}
	
	// Stop audio Player
	static synchronized int audioStopPlayerOS(){
		
		// Like the recorder stop, this works only while audioStarted is true, so it must come
		// before audioStopOS.
		if(audioStarted && useAndroidAU)
		{
			// Stop Playing
			try {
				AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Stoping Player"));
				// Pause and then flush discards any queued samples, so nothing left over plays
				// when a new player starts.
				player.pause();
				player.flush();
			} catch(IllegalStateException e) {
				AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Failed to stop Player"));
				return -1;
			}
			
			if (player != null){
				player.release();
			}
			// Nulling the player makes audioHandlerOS skip playback until audioStartPlayerOS
			// builds a new one.
			player = null;
			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Player stopped and released"));
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Failed to stop Player - audio didnt start or useAndroidAU is not set"));
			return -1;
		}
		
		return 0;	
	}

	// Stop Audio Unit
	static synchronized int audioStopOS(){
		
		if(audioStarted){
			// Asking for the receiver route stops SCO if it was started. This has an effect only
			// in a VOIP session; otherwise setAudioRouteOS returns -1.
			setAudioRouteOS(0, 1);
		
			// Focus is abandoned only if the last request in audioStartOS was granted.
			if(mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
				mAudioManager.abandonAudioFocus(null);
			}
		}
		
		// Clearing the flag also makes any already queued run of the task cancel the timer instead
		// of injecting a touch.
		if (IsTouchTimerOn){
			mTouchTimer.cancel();
			mTouchTimer.purge();
			IsTouchTimerOn = false;
		}
		
		// The mode is reset and audioStarted cleared even when audio was not started, so a
		// repeated call is harmless apart from logging.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		audioStarted = false;
		AudioEngineAC.nDebugPrint(new String("Audio Stopped"));
		return 0;
	}
	
	static int getMaxVolume() {
		return maxVolume;
	}

	static int getVolume() {		
		// Reads the voice-call stream directly; mAudioManager must be set by audioInitOS.
		return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	static int setVolume(int value) {
		// Values above the max are clamped (for example 9 with a max of 7 becomes 7). Values below
		// zero are passed on unchanged, and FLAG_VIBRATE is the only flag given.
		if (value > maxVolume)
			value = maxVolume;
		AudioEngineAC.nDebugPrint(new String("New Volume: " + Integer.toString(value)));
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, AudioManager.FLAG_VIBRATE);
		return 0;
	}

	static synchronized int audioSetVolumeOS(int value) {
		
		// Accepts any value and returns 0 without changing the volume; setVolume is the method
		// that changes it.
		return 0;
	}
	
	static synchronized int audioGetVolumeOS(){
		int currVolume = -1;
		
		try{
			// The current index of the voice-call stream, or -1 if AudioManager throws
			// IllegalStateException.
			currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			return currVolume;	
		}catch(IllegalStateException e){
			AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
			return -1;
		}

	}
	
	static synchronized int audioGetMaxVolumeOS(){
		// This local shadows the field, so the field read by getMaxVolume and setVolume is not
		// refreshed here.
		int maxVolume = -1;
		
		try{
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			return maxVolume;	
		}catch(IllegalStateException e){
			AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
			return -1;
		}

	}
	
	// Bluetooth set/Reset
	static synchronized int audioSetBluetoothOS(int preference) {
		// Returns 0 and changes nothing; routing to Bluetooth goes through setAudioRouteOS(2,
		// ...).
		return 0;
	}
	
	// Loudspeaker set/Reset
	static synchronized int audioSetLoudspeakerOS(int preference) {
		// Returns 0 and changes nothing; the speaker is chosen through setAudioRouteOS(1, ...).
		return 0;
	}
	
	// Return 1 in case the loudspeaker is on
	static synchronized int audioIsLoudspeakerOS(){
		// Reflects AudioManager's speakerphone flag rather than mAudioRoute, so it can differ from
		// getAudioRouteOS while SCO is active.
		if (mAudioManager.isSpeakerphoneOn())
			return 1;
		else
			return 0;
	}
	
	// IS VoipSession = true -> toggle audio route	
	// The function is synchronized since the audio route might have been 
	// getting changed from  Java layer as well and Java thread might call setAudioRouteOS.
	// Sleeps are avoided in this function
	public static synchronized int setAudioRouteOS(int requiredAudioRoute, int fromAudioEngine) 
  	{
		boolean speakerOn;
		// Saved before the VOIP check, so even a rejected call changes the route that the A2DP and
		// SCO receivers act on later.
		AudioIF.requiredAudioRoute = requiredAudioRoute;
		
		AudioEngineAC.nDebugPrint(new String("\nsetAudioRouteOS: requiredAudioRoute = " + AudioIF.requiredAudioRoute));
		
		if (isVoipSession != 1)
			return -1;
		
		// For 0 or 1, if SCO was started this call only stops it. The SCO-disconnected receiver
		// then switches the speaker according to requiredAudioRoute and reports the route, in its
		// requested-disconnect branch.
		if(AudioIF.requiredAudioRoute == 0 || AudioIF.requiredAudioRoute == 1)
	 	{
			if(AudioIF.requiredAudioRoute == 0)
				speakerOn = false;
			else
				speakerOn = true;
	 		 
	 		 if(isBluetoothStarted){
	 			isBluetoothStarted = false;
		 		 
	 			if(mAudioManager.isBluetoothScoOn())
	 			{
	 				AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Stop Bluetooth SCO"));
	 				// The fake mic mode is set to 1 just before SCO is stopped, and the SCO
	 				// receiver sets it to 2 once the disconnect arrives.
	 				SetFakeMicMode(1);
	 				mAudioManager.stopBluetoothSco();
	 			}
	 		 }
	 		 else{
	 			 
	 			 // Only calls with fromAudioEngine 0 send SetFakeMicMode(0) before switching, for
	 			 // example the route requests the Java side makes itself.
	 			 if(fromAudioEngine == 0) SetFakeMicMode(0);
	 			 
	 			 // Without SCO the switch happens at once: speakerphone on for 1 or off for 0,
	 			 // with mAudioRoute and the native callback updated to match.
	 			 mAudioManager.setSpeakerphoneOn(speakerOn);
	 			 AudioEngineAC.nDebugPrint(new String("setAudioRouteOS: " + AudioIF.requiredAudioRoute));
	 			 if(speakerOn == true){
	 				 mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;
	 			 
	 				 AudioRouteChangeOS(1);
	 			 }
	 			 else{
	 				 mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
	 				 
	 				 AudioRouteChangeOS(0);
	 			 }
	 		 } 
	 		 
	 		 
	 	}
		else if(AudioIF.requiredAudioRoute == 2)
		{
	 		
	 		 
	 		 // For the Bluetooth route, the outcome depends on mBluetoothState. Only AVAILABLE
	 		 // starts SCO, NOT_AVAILABLE returns -1, and the other states only log and return 0.
	 		 String s= "BluetoothState=" + mBluetoothState;
	 		 AudioEngineAC.nDebugPrint(new String(s));
	 		 
	 		 switch (mBluetoothState)
	 		 {
	 		 	case AVAILABLE:
	 		 		// The check on isBluetoothStarted prevents a second startBluetoothSco. SCO
	 		 		// setup completes on its own schedule: the SCO_AUDIO_STATE_CONNECTED broadcast
	 		 		// later moves CONNECTING to CONNECTED and reports route 2 if audio is started.
	 		 		if(!isBluetoothStarted)
					{
	 		 			isBluetoothStarted = true;
	
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Start Bluetooth SCO"));
						if(isA2dpPlaying)
						{
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - SCO started while A2dp is Playing!"));											
						}
						
						SetFakeMicMode(1);
						
						mAudioManager.startBluetoothSco();

						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> CONNECTING"));
						
						mBluetoothState = BluetoothState.CONNECTING;
					}
	 		 		 AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
	 		 		 break;
	 		 		 
	 		 	// SCO is held back while A2DP streams; the A2DP not-playing broadcast returns to
	 		 	// AVAILABLE and calls this method again with 2.
	 		 	case AVAILABLE_PLAYING:
	 		 		 AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
	 		 		 break;
	 		 		 
	 		 	// A state still at AVAILABLE_POSTGSM is only logged here; audioStartOS is what
	 		 	// moves it back to AVAILABLE.
	 		 	case AVAILABLE_POSTGSM:
	 		 		AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
	 		 		break;
	 		 		 
	 		 	case CONNECTING:
	 		 		AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
	 		 		break;
	 		 		 
	 		 	case CONNECTED:
	 		 		AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
	 		 		break;
	 		 	// NOT_AVAILABLE is the only state that reaches this default; it returns -1 with
	 		 	// isBluetoothStarted unchanged.
	 		 	default:
	 		 		AudioEngineAC.nDebugPrint(new String("Failed: setAudioRouteOS - AUDIO_ROUTE_BT"));
	 		 		return -1;
	 		 }
		}
		else{
			// Routes other than 0, 1 and 2 are stored in requiredAudioRoute, only logged, and
			// return 0.
			AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
		}
		return 0;
	}
	
	// Find the current route
	static synchronized int getAudioRouteOS() 
  	{
		// The values match those used by setAudioRouteOS and AudioRouteChangeOS; for example,
		// after SCO connects during a VOIP session this returns 2.
		if (mAudioRoute == audioRouteState.AUDIO_ROUTE_BT) {
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_BT"));
			return 2;
		}
		
		if (mAudioRoute == audioRouteState.AUDIO_ROUTE_SPEAKER) {
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_SPEAKER"));
			return 1;
		}
		
		if (mAudioRoute == audioRouteState.AUDIO_ROUTE_RECEIVER) {
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_RECEIVER"));
			return 0;
		}
		AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
		return 3;
  	}	
	
	// Is Audio Active
	static boolean isAudioActive(){
		
		// Reads the volatile flag without the class lock, so it may be called from any thread.
		return audioStarted;
	}
	
	//
	//Check bluetooth availability
	//
	static boolean isBluetoothAvailable(){
        // Returns true only when the headset profile is STATE_CONNECTED. The A2DP and health
        // profile states are only logged, so an A2DP-only device counts as not available.
        if(mBluetoothAdapter == null)
        	return false;
        int BnA2DPState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int BnHSState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int BnHealthState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        boolean isBluetoothHSAvail = false;
        
        if(BnA2DPState == BluetoothProfile.STATE_CONNECTED)
        	AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_CONNECTED "));
        else if(BnA2DPState == BluetoothProfile.STATE_CONNECTING)
        		AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_CONNECTING "));
        else
        	AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_DISCONNECTED "));
        
	    if(BnHSState == BluetoothProfile.STATE_CONNECTED){
	    	AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTED "));
	    	isBluetoothHSAvail = true;
	    }
	    else if(BnHSState == BluetoothProfile.STATE_CONNECTING)
	    		AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTING "));
	    else
	    	AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_DISCONNECTED "));
	    	
	    
	    if(BnHealthState == BluetoothProfile.STATE_CONNECTED)
	    	AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTED "));
	    else if(BnHealthState == BluetoothProfile.STATE_CONNECTING)
	    	AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTING "));
	    else
	    	AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_DISCONNECTED "));
	    
	    return isBluetoothHSAvail;
	    
	}
	
	//
	//Set Bluetooth as available and inform OSN
	//
	static void setBluetoothAvailable(BluetoothDevice dev){
		
		// With Debug on, the event trail and a state dump are printed before the state changes.
		// printDump reads mBluetoothAdapter and mAudioManagerEventCurrentValue.
		if(Debug){
			printIntentsList();
			intentsList.clear();
			printDump();
		}
		
		// dev comes from the intent that triggered the transition. Its name becomes what
		// updateBluetoothNameOS returns.
		BluetoothName = dev.getName();
		AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: NOT_AVAILABLE --> AVAILABLE "));
		mBluetoothState = BluetoothState.AVAILABLE;			
		BluetoothListenerOS(1);
	}
	
	static void abandonAudioFocus(){
		// Abandons focus only on API 8 and higher and only if the last request was granted;
		// audioStarted is left as it is.
		if (version >= Build.VERSION_CODES.FROYO) {
			if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
				mAudioManager.abandonAudioFocus(null);
			}
		}
	}
	
	/**
	 * mBluetoothDeviceEventInterceptor
	 */
	private static BroadcastReceiver mBluetoothDeviceEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Intents without an action are dropped.
			if (null == action )
				return;

			// Each branch only logs and, with Debug on, records a label. None of these device
			// events changes mBluetoothState or the route.
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action))
			{
								
				if(Debug){
					intentsList.add("DEVICE_CONNECTED");
				}
				
				AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_CONNECTED"));
			}
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action))
			{
				
				if(Debug){
					intentsList.add("DEVICE_DISCONNECTED");
				}
				
				 AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_DISCONNECTED"));
				 				
			}
			else if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action))
			{		
				
				
				AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED"));
			}
			else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action))
			{				
							
			}
			else if(BluetoothDevice.ACTION_CLASS_CHANGED.equalsIgnoreCase(action))
			{
								
			}
			else if(BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action))
			{
				
			}
			else if(BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action))
			{				
				
			}
			else if(BluetoothDevice.ACTION_UUID.equalsIgnoreCase(action))
			{
				
			}					
		}
	};

	/**
	 * mBluetoothHeadsetEventInterceptor
	 */
	private static BroadcastReceiver mBluetoothHeadsetEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle aBundle = intent.getExtras();
			int state;

			// Intents without an action or extras are ignored, because the state extras below are
			// read from the bundle.
			if ((null == action ) || (aBundle==null))
				return;

			if(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("\nBluetoothHeadset" + ".ACTION_AUDIO_STATE_CHANGED"));

				state = aBundle.getInt(BluetoothHeadset.EXTRA_STATE);
				device = (BluetoothDevice) aBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);			

				// When the headset audio link comes up, the name is refreshed and availability
				// reported again. This happens only when the name differs, ignoring case, or is
				// null, as it is after a headset disconnect, so repeats for the same device do not
				// notify again.
				if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED)
				{	
					if(Debug){
						intentsList.add("HS_AUDIO_CONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".STATE_AUDIO_CONNECTED"));
					isBTHSConnected = true;

					if(BluetoothName == null || !BluetoothName.equalsIgnoreCase(device.getName())){	
						BluetoothName = device.getName();
						BluetoothListenerOS(1);
					}	
				}
				// This is a separate if, so the else-if chain below (CONNECTING) hangs off the
				// audio-disconnected test.
				if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
				{
					if(Debug){
						intentsList.add("HS_AUDIO_DISCONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".STATE_AUDIO_DISCONNECTED"));
					isBTHSConnected = false;
					
					// If a call was interrupted and the phone is idle again, audio is resumed immediately. 
					if ((interruptionState == InterruptionState.NOT_INTERRUPTED) && wasInterruptedDuringCall)
					{
						wasInterruptedDuringCall = false;
						mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
						InterruptionListenerOS(1);
					}
					
				}
				else if(state == BluetoothHeadset.STATE_AUDIO_CONNECTING)
				{
					if(Debug){
						intentsList.add("HS_AUDIO_CONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".STATE_AUDIO_CONNECTING"));
				}
			}

			else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("\nBluetoothHeadset" + ".ACTION_CONNECTION_STATE_CHANGED"));

				// The headset connection state, as opposed to its audio link; this drives
				// mBluetoothDeviceConnectionState.
				state = aBundle.getInt(BluetoothHeadset.EXTRA_STATE);
				device = (BluetoothDevice) aBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);			

				if(state == BluetoothHeadset.STATE_CONNECTED)
				{
					if(Debug){
						intentsList.add("HS_CONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".STATE_CONNECTED"));
					
					// The combined state is tracked only while Bluetooth is NOT_AVAILABLE. Once a
					// device is available, later profile changes are ignored here until a headset
					// disconnect resets everything.
					if(mBluetoothState == BluetoothState.NOT_AVAILABLE){
						AudioEngineAC.nDebugPrint(new String("***** Bluetooth handling -  Device State ****** "));
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));
						
						switch(mBluetoothDeviceConnectionState){
							// For example, HS_disconnected_A2dp_disconnected becomes
							// HS_connected_A2dp_disconnected and Bluetooth becomes AVAILABLE.
							// HS_disconnected_A2dp_connecting becomes
							// HS_connected_A2dp_connecting, and availability waits for the A2DP
							// outcome.
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
								setBluetoothAvailable(device);	
								break;
							case HS_connecting_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
								setBluetoothAvailable(device);
								break;
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								break;
							case HS_connecting_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								break;
							case HS_connected_A2dp_disconnected:
								// A headset that is already connected reporting connected again is
								// logged and the state kept.
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
							case HS_connected_A2dp_connected:
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
							case HS_connected_A2dp_connecting:
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
								setBluetoothAvailable(device);	
								break;
							case HS_connecting_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;	
								setBluetoothAvailable(device);
								break;
						}
					
						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
					}
				}
				else if(state == BluetoothHeadset.STATE_DISCONNECTED)
				{
					if(Debug){
						intentsList.add("HS_DISCONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".STATE_DISCONNECTED"));
					
					// A headset disconnect drops any available or connected Bluetooth state to
					// NOT_AVAILABLE, clears the name and reports 0. It does not stop SCO itself;
					// the SCO-disconnected broadcast handles the route.
					switch(mBluetoothState){
						case NOT_AVAILABLE:
							break;
						case AVAILABLE_PLAYING:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
						case CONNECTED:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONNECTED --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
						case CONNECTING:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONNECTING --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;							
						case AVAILABLE:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
						case AVAILABLE_POSTGSM:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
					}
					
					// The combined state is reset to fully disconnected whatever A2DP was doing,
					// so a later A2DP event starts the tracking from scratch.
					mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
					BluetoothName = null;
				}
				else if(state == BluetoothHeadset.STATE_CONNECTING)
				{
					if(Debug){
						intentsList.add("HS_CONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".STATE_CONNECTING"));
					
					// Like the connected case, connecting is tracked only while NOT_AVAILABLE.
					if(mBluetoothState == BluetoothState.NOT_AVAILABLE){
						AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));
						
						switch(mBluetoothDeviceConnectionState){
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								break;
							case HS_connecting_A2dp_disconnected:
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								break;
							case HS_connecting_A2dp_connecting:
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
							// A headset going from connected to connecting is accepted but logged
							// as unexpected. The A2DP half is kept, for example
							// HS_connected_A2dp_connected becomes HS_connecting_A2dp_connected.
							case HS_connected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_connected:
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
						}
					
					
						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
					}
				}
				else if(state == BluetoothHeadset.STATE_DISCONNECTING)
				{
					if(Debug){
						intentsList.add("HS_DISCONNECTING");
					}
					
					// Disconnecting is only logged; the state changes when STATE_DISCONNECTED
					// arrives.
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + "STATE_DISCONNECTING"));
				}
			}

			else if(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothHeadset" + ".ACTION_VENDOR_SPECIFIC_HEADSET_EVENT"));
			}
			
			else
			{
				// The filters registered for this receiver cover only the three actions above, so
				// this branch is reached only by other intents.
				AudioEngineAC.nDebugPrint(new String("mBluetoothHeadsetEventInterceptor::" + " unknown action!!!"));
			}
		}
	};

	/**
	 * mBluetoothAdapterEventInterceptor
	 */
	private static BroadcastReceiver mBluetoothAdapterEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle aBundle = intent.getExtras();
			int current;

			// Intents without an action or extras are dropped before any extras are read.
			if ((null == action ) || (aBundle==null))
				return;

			if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("\nBluetoothAdapter" + ".ACTION_CONNECTION_STATE_CHANGED"));
				
				current = aBundle.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
				// Updates the shared device field that setBluetoothAvailable and printDump use,
				// even though this receiver changes no state.
				device = (BluetoothDevice) aBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);			
				if(current == BluetoothAdapter.STATE_CONNECTED)
				{
					if(Debug){
						intentsList.add("ADAPTER_CONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".STATE_CONNECTED"));
				}
				else if(current == BluetoothAdapter.STATE_DISCONNECTED)
				{
					if(Debug){
						intentsList.add("ADAPTER_DISCONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".STATE_DISCONNECTED"));
				}
				else if(current == BluetoothAdapter.STATE_CONNECTING)
				{
					if(Debug){
						intentsList.add("ADAPTER_CONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".STATE_CONNECTING"));
				}
				else if(current == BluetoothAdapter.STATE_DISCONNECTING)
				{
					if(Debug){
						intentsList.add("ADAPTER_DISCONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".STATE_DISCONNECTING"));
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action))
			{
				// These adapter actions are only logged; none affects routing.
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_DISCOVERY_FINISHED"));
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_DISCOVERY_STARTED"));
			}
			else if(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_LOCAL_NAME_CHANGED"));
			}
			else if(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_REQUEST_DISCOVERABLE"));
			}
			else if(BluetoothAdapter.ACTION_REQUEST_ENABLE.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_REQUEST_ENABLE"));
			}
			else if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_SCAN_MODE_CHANGED"));
			}
			else if(BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter" + ".ACTION_STATE_CHANGED"));
			}
			
			else
			{
				AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceEventInterceptor::" + " unknown action!!!"));
			}

		}
	};

	/**
	 * mBluetoothA2dpEventInterceptor
	 */
	private static BroadcastReceiver mBluetoothA2dpEventInterceptor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle aBundle = intent.getExtras();
			int state;

			// Intents without an action or extras are dropped.
			if ((null == action ) || (aBundle==null))
				return;


			if(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("\n" + BluetoothA2dp.class.getSimpleName() + ".ACTION_PLAYING_STATE_CHANGED"));

				
				state = aBundle.getInt(BluetoothA2dp.EXTRA_STATE);
				
				
				if(state == BluetoothA2dp.STATE_PLAYING)
				{
					// While this is true, a later audioStartOS moves AVAILABLE to
					// AVAILABLE_PLAYING and keeps SCO from starting.
					isA2dpPlaying = true;
					AudioEngineAC.nDebugPrint(new String(BluetoothA2dp.class.getSimpleName() + ".STATE_PLAYING"));
				}

				if(state == BluetoothA2dp.STATE_NOT_PLAYING)
				{
					isA2dpPlaying = false;
					AudioEngineAC.nDebugPrint(new String(BluetoothA2dp.class.getSimpleName() + ".STATE_NOT_PLAYING"));
					
					// When music stops, a deferred Bluetooth route resumes. For example, with
					// requiredAudioRoute 2 and state AVAILABLE_PLAYING, this moves to AVAILABLE
					// and setAudioRouteOS(2, 0) now calls startBluetoothSco. Outside a VOIP
					// session that call returns -1.
					if(mBluetoothState == BluetoothState.AVAILABLE_PLAYING){
						mBluetoothState = BluetoothState.AVAILABLE;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE_PLAYING  --> AVAILABLE"));
						
						if (requiredAudioRoute == 2){
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Calling setAudioRouteOS(2)"));
							AudioIF.setAudioRouteOS(2, 0);
						}
						
					}
				}

			}

			else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action))
			{
				
				AudioEngineAC.nDebugPrint(new String("\nBluetoothA2dp" + ".ACTION_CONNECTION_STATE_CHANGED"));
				
				// The A2DP half of the combined state is updated below, only while Bluetooth is
				// NOT_AVAILABLE.
				state = aBundle.getInt(BluetoothA2dp.EXTRA_STATE);
				device = (BluetoothDevice) aBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);	
						
				if(state == BluetoothA2dp.STATE_CONNECTED)
				{
					if(Debug){
						intentsList.add("A2DP_CONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp" + ".STATE_CONNECTED"));
					
					if(mBluetoothState == BluetoothState.NOT_AVAILABLE){
						AudioEngineAC.nDebugPrint(new String("******* Device Connection State ******** "));
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));	
						
						switch(mBluetoothDeviceConnectionState){
							// A2DP alone, or with the headset only connecting, is recorded but
							// does not make Bluetooth available; availability needs a connected
							// headset.
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connected;
								break;
							case HS_connecting_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								break;
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connected;
								break;
							case HS_connecting_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								break;
							// The headset is already connected and A2DP is settled, so the device
							// is reported available.
							case HS_connected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
								setBluetoothAvailable(device);						
								break;
							case HS_connected_A2dp_connected:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
								setBluetoothAvailable(device);						
								break;
							case HS_disconnected_A2dp_connected:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_connected:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
						}
					
					
						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
					}					
				}
				else if(state == BluetoothA2dp.STATE_CONNECTING)
				{
					if(Debug){
						intentsList.add("A2DP_CONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp" + ".STATE_CONNECTING"));
					
					// A2DP connecting is recorded; a device whose headset is connected waits in
					// HS_connected_A2dp_connecting without being reported.
					if(mBluetoothState == BluetoothState.NOT_AVAILABLE){
						AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));	
						
						switch(mBluetoothDeviceConnectionState){
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;
								break;
							case HS_connecting_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								break;
							case HS_disconnected_A2dp_connecting:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_connecting:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								break;
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connecting:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
						}
					
					
						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
					}	
					
				}
				else if(state == BluetoothA2dp.STATE_DISCONNECTED)
				{
					if(Debug){
						intentsList.add("A2DP_DISCONNECTED");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp" + ".STATE_DISCONNECTED"));
					
					// A2DP disconnecting while the headset is connected also settles the device,
					// so it is reported available with A2DP down.
					if(mBluetoothState == BluetoothState.NOT_AVAILABLE){
						AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));	
						
						switch(mBluetoothDeviceConnectionState){
							case HS_disconnected_A2dp_disconnected:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_disconnected:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							// A2DP going away with no headset just clears the A2DP half.
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
								break;
							case HS_connecting_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								break;
							case HS_connected_A2dp_disconnected:
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
								setBluetoothAvailable(device);						
								break;
							case HS_connected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
								setBluetoothAvailable(device);						
								break;
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
								break;
							case HS_connecting_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								break;
						}
					
					
						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
					}	
				}
				else if(state == BluetoothA2dp.STATE_DISCONNECTING)
				{
					if(Debug){
						intentsList.add("A2DP_DISCONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp" + ".STATE_DISCONNECTING"));
				}
			}
		}
	};


	/**
	 * mAudioManagerEventInterceptor
	 */
	private static BroadcastReceiver mAudioManagerEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle aBundle = intent.getExtras();
			int current;

			// Intents without an action or extras are dropped.
			if ((null == action ) || (aBundle==null))
				return;

			// The SCO state is read before the action test; for the noisy and headset-plug actions
			// it is not used.
			current = aBundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);

			if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("\nAudioManager" + ".ACTION_SCO_AUDIO_STATE_UPDATED"));

				// This is when SCO becomes usable. Fake mic mode 2 is sent whatever the Bluetooth
				// state, and the route is moved to Bluetooth only from AVAILABLE or CONNECTING.
				if(current == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				{
					AudioEngineAC.nDebugPrint(new String("AudioManager" + ".SCO_AUDIO_STATE_CONNECTED"));
					
					SetFakeMicMode(2);
					
					if(Debug){
						printDump();
						
						
						if(intentsList != null)
							intentsList.add("AM_AUDIO_CONNECTED");
					
						
					}
					
					if(mBluetoothState == BluetoothState.AVAILABLE || 
							mBluetoothState == BluetoothState.CONNECTING)
					{
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: --> CONNECTED"));
						mBluetoothState = BluetoothState.CONNECTED;
					
						// The Bluetooth route is reported only while audio is started; otherwise
						// the state becomes CONNECTED silently.
						if(audioStarted){
							
							mAudioRoute = audioRouteState.AUDIO_ROUTE_BT;
							// notify osn
							AudioRouteChangeOS(2);
						}
					}
					
				}
				else if(current == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				{
					AudioEngineAC.nDebugPrint(new String("AudioManager" + ".SCO_AUDIO_STATE_DISCONNECTED"));
					
					if(Debug){
						if(intentsList != null)
							intentsList.add("AM_AUDIO_DISCONNECTED");
					}
					
					// Any SCO drop from CONNECTING or CONNECTED returns the state to AVAILABLE, so
					// a later setAudioRouteOS(2) can start SCO again.
					if(mBluetoothState == BluetoothState.CONNECTED || 
							mBluetoothState == BluetoothState.CONNECTING)
					{
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONN --> AVAILABLE"));
						mBluetoothState = BluetoothState.AVAILABLE;
					}
					
					// CASE1: Unexpected disconnection while SCO was started
					// (Bluetooth device off or connection failure)
					if(isBluetoothStarted == true)
					{ 
						// SCO went down although setAudioRouteOS had not asked it to stop. If
						// audio is running, SCO is stopped, the speaker turned off and the
						// receiver route reported. If audio is not running, isBluetoothStarted
						// stays true.
						if(audioStarted){
							
							AudioEngineAC.nDebugPrint(new String("\n" + "Bluetooth Handling - Unexpected BT disconnection, device is off or connection failure"));
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Stop Bluetooth SCO"));
							
		 					isBluetoothStarted = false;
		 					mAudioManager.stopBluetoothSco();
		 					
		 					mAudioManager.setSpeakerphoneOn(false);
		 					SetFakeMicMode(2);
		 					mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
		 					AudioRouteChangeOS(0);
		 				}
					}// CASE2: Expected BT disconnection by route change to speaker or receiver  
					else
					{	
						// Reached when setAudioRouteOS cleared isBluetoothStarted before stopping
						// SCO, but also for any disconnect while SCO was not started. That
						// includes the sticky broadcast the system delivers when this receiver is
						// registered.
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Expected BT disconnection, AR change"));
						// Applies the route that was pending: 1 turns the speaker on, 0 turns it
						// off. With 2 nothing changes.
						if(requiredAudioRoute == 1)
						{
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - set Speaker on"));
				 				mAudioManager.setSpeakerphoneOn(true);
				 				SetFakeMicMode(2);
				 				
				 				mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;
				 				
								AudioRouteChangeOS(1);
						}
						else if(requiredAudioRoute == 0)
						{
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - set Speaker off"));
				 				mAudioManager.setSpeakerphoneOn(false);
				 				SetFakeMicMode(2);
				 				
				 				mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
				 				
								AudioRouteChangeOS(0);
						}
					}
				} // current == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
				else if(current == AudioManager.SCO_AUDIO_STATE_CONNECTING)
				{
					if(Debug){
						intentsList.add("AM_AUDIO_CONNECTING");
					}
					
					AudioEngineAC.nDebugPrint(new String("AudioManager" + ".SCO_AUDIO_STATE_CONNECTING"));
				}
				else if(current == AudioManager.SCO_AUDIO_STATE_ERROR)
				{
					// An SCO error is only logged; mBluetoothState and the route stay unchanged.
					AudioEngineAC.nDebugPrint(new String("@@@@@@@@ AudioManager" + ".SCO_AUDIO_STATE_ERROR"));
				}
			}
			else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equalsIgnoreCase(action))
			{
				// Becoming-noisy is only logged; playback is not paused.
				AudioEngineAC.nDebugPrint(new String("AudioManager" + ".ACTION_AUDIO_BECOMING_NOISY"));
			}
			else if("android.intent.action.HEADSET_PLUG".equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("Intent" + ".ACTION_HEADSET_PLUG"));
			}
			
			else
			{
				AudioEngineAC.nDebugPrint(new String("mAudioManagerEventInterceptor::" + " unknown action!!!"));	
			}
		}
	};
	
	
	@SuppressLint("NewApi")
	private static void printDump(){

		AudioEngineAC.nDebugPrint(new String("\n\n************** Audio Dump ****************"));

		AudioEngineAC.nDebugPrint(new String("Audio Route state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothScoOn = " + mAudioManager.isBluetoothScoOn()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isSpkearphoneOn = " + mAudioManager.isSpeakerphoneOn()));
		// These two SCO values come from the intent captured when the receiver was registered, not
		// from the latest broadcast.
		AudioEngineAC.nDebugPrint(new String("AudioManager Extra SCO current state: " + mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)));
		AudioEngineAC.nDebugPrint(new String("AudioManager Extra SCO previous state: " + mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1)));

		AudioEngineAC.nDebugPrint(new String("\nAudio Configurations:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isMicrophoneMute: " + mAudioManager.isMicrophoneMute()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getMode: " + mAudioManager.getMode()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getStreamVolume(STREAM_VOICE_CALL): " + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)));

		// Device details are printed only once some Bluetooth intent has supplied a device.
		if(device != null){
			BluetoothClass mBluetoothClass = device.getBluetoothClass();

			AudioEngineAC.nDebugPrint(new String("\nBluetooth Device: \n"));
			AudioEngineAC.nDebugPrint(new String("Device Name: " + BluetoothName));
			AudioEngineAC.nDebugPrint(new String("Device Address: " + device.getAddress()));
			AudioEngineAC.nDebugPrint(new String("Device Bond state: " + device.getBondState()));
			AudioEngineAC.nDebugPrint(new String("BluetoothClass.getDeviceClass: "+ mBluetoothClass.getDeviceClass()));
		}
		AudioEngineAC.nDebugPrint(new String("\nBluetooth A2dp state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothA2dpOn : " + mAudioManager.isBluetoothA2dpOn()));
		AudioEngineAC.nDebugPrint(new String("A2dp connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)));
		
		// The profile proxies are queried only when both they and the device are set.
		if(mBluetoothA2dp != null && device != null){
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.getConnectionState: " + mBluetoothA2dp.getConnectionState(device)));
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.isA2dpPlaying: " + mBluetoothA2dp.isA2dpPlaying(device)));
		}

		AudioEngineAC.nDebugPrint(new String("\nBluetooth Headset state:\n"));
		AudioEngineAC.nDebugPrint(new String("Headset Connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)));

		if(mBluetoothHeadset != null && device != null){
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.getConnectionState: " + mBluetoothHeadset.getConnectionState(device)));
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.isAudioConnected: " + mBluetoothHeadset.isAudioConnected(device)));
		}

		AudioEngineAC.nDebugPrint(new String("\nOther:\n"));
		AudioEngineAC.nDebugPrint(new String("Health Connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)));


		AudioEngineAC.nDebugPrint(new String("\n**************************************************\n"));
		
	}
	
	private static void printIntentsList(){
		int i, size;
		// Prints the labels in the order the receivers added them; setBluetoothAvailable clears
		// the list afterwards.
		size = intentsList.size();
		
		AudioEngineAC.nDebugPrint(new String("\n*************** Intents Sequence ****************\n"));
		for(i=0; i<size; i++)
		{
			AudioEngineAC.nDebugPrint(intentsList.get(i));
		}
		AudioEngineAC.nDebugPrint(new String("**********************************************\n"));
	}
	
	/**
	 * receiver to catch the telephony event
	 */
	private static BroadcastReceiver mTelephonyEventInterceptor = new BroadcastReceiver() {
        @Override
       public void onReceive(Context context, Intent intent) {

            // The phone state arrives as a string extra; broadcasts without it are ignored.
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (null == phone_state) {
				return;
			}

			AudioEngineAC.nDebugPrint(new String("\n" + "TelephonyEventInterceptor: state = " + phone_state));

			// Ringing and off-hook both interrupt. The native callback fires only on the change
			// from NOT_INTERRUPTED, so ringing followed by off-hook reports once.
			// wasInterruptedDuringCall records whether audio was running at that moment.
			if(TelephonyManager.EXTRA_STATE_RINGING.equals(phone_state) ||
					TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phone_state)){
				
				if (interruptionState == InterruptionState.NOT_INTERRUPTED && audioStarted)
				{		
					AudioEngineAC.nDebugPrint(new String("wasInterruptedDuringCall = " + wasInterruptedDuringCall));
					wasInterruptedDuringCall = true;
					InterruptionListenerOS(0);
				}
				else if ((interruptionState == InterruptionState.NOT_INTERRUPTED) && !audioStarted)
				{		
					AudioEngineAC.nDebugPrint(new String("wasInterruptedDuringCall = " + wasInterruptedDuringCall));
					wasInterruptedDuringCall = false;
					InterruptionListenerOS(0);
				}
				
				// Set after the checks above so that they see the state from before this event.
				interruptionState = InterruptionState.INTERRUPTED;
			}
			else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phone_state)){
				// The state is cleared first, so audioStartOS may succeed as soon as the resume
				// callback arrives.
				interruptionState = InterruptionState.NOT_INTERRUPTED;
				
				
				// If headset audio is still connected, the resume is left to the headset
				// audio-disconnected handler, which fires when that link drops.
				if((isBTHSConnected == false))
				{
					// A call that interrupted a running session while Bluetooth was known marks
					// AVAILABLE_POSTGSM, so the next audioStartOS uses the receiver first.
					if((wasInterruptedDuringCall) && (mBluetoothState != BluetoothState.NOT_AVAILABLE))
					{
						wasInterruptedDuringCall = false;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
		 				mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
					}
					// Fires on every idle broadcast while headset audio is down, even when no
					// interruption was reported before.
					InterruptionListenerOS(1);
				}
													
			}
        }
    };

	/**
	 * Registers the receivers for telephony, bluetooth and audio manager
	 * events and reports the current interruption state.
	 */
	public static synchronized int initAudioSessionAndInterruptionOS() {
	
		IntentFilter TelephonyEventFilter;
		IntentFilter BluetoothDeviceEventFilter;
		IntentFilter BluetoothAdapterEventFilter;
		IntentFilter BluetoothHeadsetEventFilter;
		IntentFilter BluetoothA2dpEventFilter;
		IntentFilter AudioManagerEventFilter;

		AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: START"));
		
		// Without a context nothing is registered and -1 is returned.
		if(AudioEngineAC._context == null){
			AudioEngineAC.nDebugPrint(new String("ERROR - initAudioSessionAndInterruptionOS:: Context Not Available"));
			return -1;
		}
		
		// in Telephony event.
		TelephonyEventFilter = new IntentFilter(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// The telephony receiver is registered on every API level, regardless of Bluetooth
		// support.
		AudioEngineAC._context.registerReceiver(mTelephonyEventInterceptor, TelephonyEventFilter);
		
		// The same condition guards unregistration in deInitAudioSessionAndInterruptionOS;
		// unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the two must match.
		if(version >= Build.VERSION_CODES.JELLY_BEAN && supportBT){
			
			// in Bluetooth Device event.
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			// Each action gets its own filter and registerReceiver call on the same receiver.
			// unregisterReceiver removes every filter for a receiver, so one call per receiver
			// undoes them all.
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			BluetoothDeviceEventFilter = new IntentFilter(BluetoothDevice.ACTION_UUID);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, BluetoothDeviceEventFilter);
			
			
			

			// in Bluetooth Adapter event.	   		
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			// registerReceiver returns the last sticky broadcast for the action, or null; the
			// adapter state found here is only logged.
			Intent currVal = AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, 
					BluetoothAdapterEventFilter);

			int currState = (currVal == null ?
					BluetoothAdapter.STATE_DISCONNECTED : 
						currVal.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));

			if (currState == BluetoothAdapter.STATE_CONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTED"));
			else if(currState == BluetoothAdapter.STATE_CONNECTING)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTING"));
			else if (currState == BluetoothAdapter.STATE_DISCONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTED"));
			else if(currState == BluetoothAdapter.STATE_DISCONNECTING)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTING"));
			else
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: " + "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED current state unknown"));

			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);
			BluetoothAdapterEventFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, BluetoothAdapterEventFilter);

			
			// in Bluetooth Headset event.
			BluetoothHeadsetEventFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);	   		
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, BluetoothHeadsetEventFilter);
			BluetoothHeadsetEventFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);	   		
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, BluetoothHeadsetEventFilter);
			BluetoothHeadsetEventFilter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);	   		
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, BluetoothHeadsetEventFilter);
			
			// in Bluetooth A2dp event.
			BluetoothA2dpEventFilter = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);	   		
			AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, BluetoothA2dpEventFilter);
			BluetoothA2dpEventFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);	   		
			AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, BluetoothA2dpEventFilter);

			// in bluetooth audio manager event
			AudioManagerEventFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			// The returned sticky SCO intent is kept for the initial state below and for
			// printDump. The system also delivers it to the receiver right away.
			if (AudioManagerEventFilter != null)
				mAudioManagerEventCurrentValue = AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, AudioManagerEventFilter);

			AudioManagerEventFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, AudioManagerEventFilter);
			AudioManagerEventFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, AudioManagerEventFilter);

			// The initial SCO state is only logged; mBluetoothState is not derived from it.
			int currScoState = (mAudioManagerEventCurrentValue == null ?
					AudioManager.SCO_AUDIO_STATE_DISCONNECTED : 
						mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));

			if (currScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTED"));
			else if(currScoState == AudioManager.SCO_AUDIO_STATE_CONNECTING)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTING"));
			else if (currScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_DISCONNECTED"));
			else
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: " + "AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED current state unknown"));
		}
		

		// Check if we are at the begin/end of interruption 
		if((mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) || (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)){
			// The native side learns the current call state straight away: 0 while ringing or
			// off-hook, 1 when idle. mTelephonyManager has to be set by audioInitOS first.
			interruptionState = InterruptionState.INTERRUPTED;
			InterruptionListenerOS(0);
		}
		else if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
			interruptionState = InterruptionState.NOT_INTERRUPTED;
			InterruptionListenerOS(1);
		}


		// Returns 0 once registration is done; nothing is rolled back if a later registration call
		// throws.
		AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: END"));

		return 0;
	}

	/**
	 * Unregisters the receivers registered in initAudioSessionAndInterruptionOS().
	 */
	public static synchronized int deInitAudioSessionAndInterruptionOS() {
		
		AudioEngineAC.nDebugPrint(new String("deinitAudioSessionAndInterruptionOS:: start"));
		
		// un-register for Telephony.
		if (mTelephonyEventInterceptor != null) {
			// The telephony receiver is unregistered whatever the Bluetooth settings, matching its
			// registration.
			AudioEngineAC._context.unregisterReceiver(mTelephonyEventInterceptor);
		}
		
		// Each Bluetooth receiver is removed under the version and supportBT test used at
		// registration, so supportBT must not change between the two calls.
		if (mBluetoothDeviceEventInterceptor != null && version >= Build.VERSION_CODES.JELLY_BEAN && supportBT){
			AudioEngineAC._context.unregisterReceiver(mBluetoothDeviceEventInterceptor);
		}
		
		if (mBluetoothAdapterEventInterceptor != null && version >= Build.VERSION_CODES.JELLY_BEAN && supportBT){
			AudioEngineAC._context.unregisterReceiver(mBluetoothAdapterEventInterceptor);
		}
			
		if (mBluetoothHeadsetEventInterceptor != null && version >= Build.VERSION_CODES.JELLY_BEAN && supportBT){
			AudioEngineAC._context.unregisterReceiver(mBluetoothHeadsetEventInterceptor);
		}
		
		if (mAudioManagerEventInterceptor != null && version >= Build.VERSION_CODES.JELLY_BEAN && supportBT){
			AudioEngineAC._context.unregisterReceiver(mAudioManagerEventInterceptor);
		}
		
		if (mBluetoothA2dpEventInterceptor != null && version >= Build.VERSION_CODES.JELLY_BEAN && supportBT){
			AudioEngineAC._context.unregisterReceiver(mBluetoothA2dpEventInterceptor);
		}
		
		
		// audioTerminateOS does not call this, so it has to be called on its own to stop broadcast
		// delivery.
		return 0;
	}
	
	static String updateBluetoothNameOS(){
		// May return "none" before any device is seen, a device name, or null after a headset
		// disconnect.
		return BluetoothName;
	}

}
