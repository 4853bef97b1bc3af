/*
 * Wraps one audio engine service channel for a call. start builds a ChannelConfiguration from the
 * negotiated codecs and asks the service for a channel, retrying once after freeing channels 0 and
 * 1, then registers a QoS callback; close removes that callback and stops the channel. Each
 * operation fetches the service again from AudioEngineConnection and logs, rather than throws,
 * when the service is null or a call fails. Channel numbers held by live sessions sit in a static
 * set shared by every instance, and QoS reports are forwarded through a single static UI callback.
 * setAudioInCall saves vibrate settings to Prefs, and setAudioNormal reads them back, both guarded
 * by a static flag.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AudioRTPSession extends 	RTPSession
{
	private static final String TAG = "RTP";
	/**
	 * Static flag shared by all sessions; setAudioInCall and setAudioNormal act only when it
	 * changes state, so repeated calls do nothing.
	 */
	public static boolean audioInCall = false;
	private boolean useOutDtmf2833;
	private boolean isSrtp = false;
	/**
	 * Holds one UI listener at a time; registering a new one replaces the previous one.
	 */
	private static IQosCallback uiQosCallback = null;
	/**
	 * Channel numbers currently started by any session. start checks this set before stopping
	 * channels 0 and 1, so it leaves another session's channel running. It is wrapped as
	 * synchronized because many instances share it.
	 */
	private static final Set<Integer> activeChannels = Collections.synchronizedSet(new HashSet<Integer>());

	public AudioRTPSession()
	{

	}
	
	@Override
	public void init()
	{
		
	}
	
	/**
	 * Registered with the service for each channel in start. It forwards every report to whichever
	 * UI callback is set at that moment and drops the report when none is set.
	 */
	private IQosCallback channelQosCallback = new IQosCallback.Stub() {
		
		@Override
		public void QoSReportWrapperCallback(int channelID, int qosLevel,
				int errorTypeMask) throws RemoteException {
			//Call the uiQosCallback if exists
			Log.d(TAG, "AudioRTPSession: QoSReportWrapperCallback: " + qosLevel);
			if (uiQosCallback != null) {
				uiQosCallback.QoSReportWrapperCallback(channelID, qosLevel, errorTypeMask);
			}
		}
	};
	
	public static void registerChannelQualityOfServiceCallback(IQosCallback cb){
		uiQosCallback = cb;
	}

	/**
	 * Clears the listener whichever callback is passed in.
	 */
	public static void unregisterChannelQualityOfServiceCallback(IQosCallback cb){
		uiQosCallback = null;
	}

	/**
	 * On the first move into a call, saves the ringer and notification vibrate settings into
	 * Prefs.
	 */
	public synchronized void setAudioInCall()
	{
		if(audioInCall) return;
		
		audioInCall = true;

		AudioManager am = (AudioManager)AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);

		int lastVibrateTypeRingerSettings = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int lastVibrateTypeNotificationSettings = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

		Prefs.setLastVibrateTypeRingerSettings(lastVibrateTypeRingerSettings);
		Prefs.setLastVibrateTypeNotificationSettings(lastVibrateTypeNotificationSettings);
	}

	/**
	 * close calls this after a successful stop; it reads back the vibrate settings saved by
	 * setAudioInCall.
	 */
	public synchronized void setAudioNormal()
	{
		if(!audioInCall) return;
		
		audioInCall = false;

		AudioManager am = (AudioManager)AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int lastVibrateTypeRingerSettings = Prefs.getLastVibrateTypeRingerSettings();
		int lastVibrateTypeNotificationSettings = Prefs.getLastVibrateTypeNotificationSettings();
	}
	
	@Override
	public void sendDtmf(int key, int duration)
	{
		try
		{
			// Failures are only logged, so the caller gets no sign that the DTMF was not sent.
			IAudioEngineService resolvedEngineService = AudioEngineConnection.getService();

			if (resolvedEngineService != null)
				resolvedEngineService.sendDtmf(channel, key, duration);
			else
				Log.e(TAG, "Cannot send the DTMF. The Audio service is not running.");
		}
		catch (Throwable th)
		{
			Log.e(TAG, "Cannot send the DTMF!", th);
		}
	}
	
	@Override
	public synchronized void start(UsingCodec audioCodec, UsingCodec dtmfCodec, UsingCodec redundancyCodec, boolean useOutDtmf2833, String sipCallId)
	{
		try
		{
			IAudioEngineService resolvedEngineService = AudioEngineConnection.getService();
			
			if(resolvedEngineService == null){
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?!)");
			} 
			
			ChannelConfiguration channelConfiguration = null;
			if(resolvedEngineService != null){
				// The configuration is built with the current channel field value, which is -1
				// after an earlier full close.
				channelConfiguration = setChannelConfiguration(audioCodec, dtmfCodec, redundancyCodec, useOutDtmf2833, sipCallId);
				if (channelConfiguration == null)
				{
					Log.d(TAG, "Channel configuration failure, not starting channel");
				}
				String micGain = "Mic gain = " + resolvedEngineService.getDigitalGain(true);
				Log.d(TAG, micGain);
				// The digital mic gain is parsed as an integer from a string resource; the old
				// value is logged first.
				resolvedEngineService.setDigitalGain(true, PicoUtils.getStringInteger(R.string.digital_mic_gain_AC));
				
				Log.d(TAG, "--->>> Calling startChannel with " + channelConfiguration.toString());
				channel = resolvedEngineService.startChannel(channelConfiguration);
				isSrtp = false;
				Log.d(TAG, "--->>> Channel " + channel + " started");				
			}
			// Retries once. For example, if channel 1 is in activeChannels, only channel 0 is
			// stopped, then startChannel is called again with the same configuration; a second -1
			// gets no further retry.
			if ((channel == -1) && (resolvedEngineService != null))
			{
				Log.e(TAG, "startChannel returned -1, close channel and retry");
				// Stop channels 0 and 1, unless another session holds them, before retrying
				if (!activeChannels.contains(Integer.valueOf(0)))
					resolvedEngineService.stopChannel(0, false);
				if (!activeChannels.contains(Integer.valueOf(1)))
					resolvedEngineService.stopChannel(1, false);
				channel = resolvedEngineService.startChannel(channelConfiguration);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "cannot start channel", ex);
			// Any exception leaves the session with no channel and skips QoS registration.
			channel = -1;
			return;
		}
		if (channel == -1)
		{
			Log.e(TAG, "start channel failed");
		} else {
			// The channel is added only on success so close can remove it; -1 never enters the
			// set.
			activeChannels.add(Integer.valueOf(channel));
			//Register for quality callback
			IAudioEngineService resolvedEngineService = AudioEngineConnection.getService();
			if(resolvedEngineService != null){
				try {
					// A RemoteException here is only logged, and the channel stays started without
					// QoS reports.
					resolvedEngineService.registerQoSReportCallback(channelQosCallback, channel);
				} catch (RemoteException e) {
					Log.d(TAG,"oops: " + e.getMessage());
				}
			}
		}
	}
	
	
	private ChannelConfiguration setChannelConfiguration(UsingCodec audioCodec, UsingCodec dtmfCodec, UsingCodec redundancyCodec, boolean useOutDtmf2833, String sipCallId)
	{
		boolean enableAudioRecord = CodecUtils.getEnableAudioRecord();
		String recordLocations = CodecUtils.getRecordLocations();
		
		ChannelConfiguration channelConfiguration = new ChannelConfiguration(useOutDtmf2833, enableAudioRecord, recordLocations, channel, sipCallId);
		ChannelConfigurationMananger.setDtmf(channelConfiguration, dtmfCodec);
		ChannelConfigurationMananger.setRedundancy(channelConfiguration, redundancyCodec);
		ChannelConfigurationMananger.setCodecs(channelConfiguration, audioCodec);
		isSrtp = ChannelConfigurationMananger.setSrtp(channelConfiguration, audioCodec);
		return channelConfiguration;
	}
	
	@Override
	public synchronized void close(boolean flush)
	{
		IAudioEngineService resolvedEngineService = AudioEngineConnection.getService();
		if (resolvedEngineService != null) {
			try {
				// The callback is removed before the stop so no reports arrive for a stopping
				// channel; this call runs even when channel is -1.
				resolvedEngineService.removeQoSReportCallback(channel);
			} catch (RemoteException e) {
				Log.d(TAG, "oops: " + e.getMessage());
			}
		}
		try {
			Log.d(TAG, "Calling stopChannel on " + this.channel + " pause=" + flush);
			if ((resolvedEngineService != null)&&(channel!=-1)) {
				resolvedEngineService.stopChannel(this.channel, flush);
				// With flush true the channel number and its entry in activeChannels are kept, so
				// the retry in start still leaves it alone; with false both are released.
				if (!flush) {
					activeChannels.remove(Integer.valueOf(channel));
					channel = -1;
				}
			} else {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "stop channel failed", e);
			// When the stop fails, setAudioNormal is skipped and audioInCall stays true.
			return;
		}
		
		// Also reached when the service is null or channel is -1, because only the exception path
		// returns early.
		setAudioNormal();
	}
	
	// mute or un-mute the channel
	@Override
	public void setMute(boolean mute) 
	{
		try 
		{                     
			Log.d(TAG, "setMute channel=" + channel + " mute=" + mute);
			IAudioEngineService resolvedEngineService = AudioEngineConnection.getService(); 
			if (resolvedEngineService != null) 
			{
				// Uses the channel field as it is; after a failed start that value is -1.
				resolvedEngineService.setMute(channel, mute);
			}
			else 
			{
				Log.e(TAG, "Cannot mute/unmute. The Audio service is not running.");
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Could not set mute", e);
		}
	}

	
	//Set the volume to the audioPath. 
	public void setVolume(int audioPath) 
	{
		try {
			Log.d(TAG, "setVolume " + audioPath);
			IAudioEngineService resolvedEngineService = AudioEngineConnection.getService();
			if (resolvedEngineService != null) {
				// audioPath goes straight to the service; no channel is involved.
				resolvedEngineService.setVolume(audioPath);
			} else {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not use setVolume", e);
		}
	}
	
	public void addToConference() {
		try {
			Log.d(TAG, "addToConference, channel: " + this.channel);
			IAudioEngineService resolvedEngineService = AudioEngineConnection
					.getService();
			if (resolvedEngineService != null) {
				// Conference membership is set per channel number in the service, so this needs a
				// started channel.
				resolvedEngineService.addToConference(this.channel);
			} else {
				Log.w(TAG,
						"The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not use setVolume", e);
		}
	}

	public void removeFromConference() {
		try {
			Log.d(TAG, "remove from Conference, channel: " + this.channel);
			IAudioEngineService resolvedEngineService = AudioEngineConnection
					.getService();
			if (resolvedEngineService != null) {
				resolvedEngineService.removeFromConference(this.channel);
			} else {
				Log.w(TAG,
						"The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not use setVolume", e);
		}
	}
};
