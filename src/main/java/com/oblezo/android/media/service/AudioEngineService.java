/*
 * Bound Android service that exposes the audio engine through an AIDL binder. Each binder method
 * forwards to a static AudioEngineACAdapter call, and most of them turn an AudioEngineACException
 * into a logged -1, false or null. onCreate initialises the engine, creates one channel per
 * allowed SIP session with VAD and codec setup, and registers for QoS reports; onDestroy
 * terminates those channels and the engine. Engine events (channel inactivity, audio routes, route
 * changes, QoS) are relayed to remote callbacks kept in static fields or in the static
 * qosCallbacks list. A watchdog thread polls every 5 seconds for the app's process and calls
 * stopSelf once it is gone.
 */
package com.oblezo.android.media.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.oblezo.android.media.AudioEngineACAdapter;
import com.oblezo.android.media.AudioEngineACException;
import com.oblezo.android.media.RTPChannelNotActive;
import com.oblezo.android.media.customsocket.CustomSocketManager;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class AudioEngineService extends Service
{
    private static final String TAG = "AudioEngineService";
    private static final int DEFAULT_VOLUME = 200;
    /**
     * Static channel/callback pairs, guarded by synchronizing on the list itself.
     * registerQoSReportCallback removes an existing entry before it adds one, under one lock, so
     * each channel has at most one entry.
     */
    private static ArrayList<QosCallback> qosCallbacks = new ArrayList<QosCallback>();
    /**
     * Volatile because the watchdog loop keeps running only while this field still refers to its
     * own thread; setting it to null from another thread ends the loop.
     */
    private volatile Thread checkAppRunningthread;
    /**
     * A single static slot for all channels, so each setChannelNotActive call replaces the
     * callback every channel reports to.
     */
    private static IRemoteServiceCallback rtpChannelServiceCallback = null;
    private static IAudioRoutesCallback iAudioRoutesCallback = null;
    private static IAudioRouteChangedCallback iAudioRouteChangedCallback = null;
    
    /**
     * Engine-side listener shared by all channels; it relays to whichever remote callback is
     * stored at the time of the event and drops a RemoteException silently.
     */
    private RTPChannelNotActive rtpChannelJniCallback = new RTPChannelNotActive(){
        @Override
        public void channelNotActive(int channelId, boolean broken)
        {
            Log.d(TAG, "Broken Channel not active callback: channel - "+channelId+" active - "+broken);
            if (rtpChannelServiceCallback != null)
            {
                try {
                    rtpChannelServiceCallback.channelNotActive(channelId, broken);
                } catch (RemoteException e) {}
            }
        }
    };
    
    /**
     * Relays audio-route reports from the engine to the stored remote callback, if one is set;
     * failures of the remote call are ignored.
     */
    private AudioRoutesWrapperCallbackAC audioRoutesWrapperCallbackAC =  new AudioRoutesWrapperCallbackAC()
    {
        @Override
        public void AudioRoutesWrapperCallback(short lastAudioRouteOut, short lastAudioRouteIn, short mobileActive, String headsetId)
        {
            Log.d(TAG, "AudioRoutesWrapperCallback: "+lastAudioRouteOut+", "+lastAudioRouteIn+", "+mobileActive+":"+headsetId);
            if (iAudioRoutesCallback != null)
            {
                try {
                    iAudioRoutesCallback.AudioRoutesWrapperCallback(lastAudioRouteOut, lastAudioRouteIn, mobileActive, headsetId);
                } catch (RemoteException e) {}
            }
        }
    };
    
    /**
     * Same relay for single route-change events, using the iAudioRouteChangedCallback slot.
     */
    private AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallbackAC =  new AudioRouteChangeWrapperCallbackAC()
    {
        @Override
        public void AudioRouteChangeWrapperCallback(short audioRoute)
        {
            Log.d(TAG, "AudioRouteChangeWrapperCallback");
            if (iAudioRouteChangedCallback != null)
            {
                try {
                    iAudioRouteChangedCallback.AudioRouteChangeWrapperCallback(audioRoute);
                } catch (RemoteException e) {}
            }
        }
    };
    
    /**
     * Binder returned to every client from onBind; all its methods act on the one engine behind
     * the static adapter.
     */
    private final IBinder mBinder = new IAudioEngineService.Stub()
    {
        @Override
        public int setLoudspeaker(boolean enable) {
            try
            {
                AudioEngineACAdapter.setLoudspeaker(enable);
                return 0;
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }
        
        @Override
        public boolean isLoudspeaker()
        {
            try
            {
                return AudioEngineACAdapter.isLoudspeaker();
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return false;     
            }
        }
        
        @Override
        public int setMute(int channelId, boolean mute) {
            try
            {
                AudioEngineACAdapter.muteAudioChannel(channelId, mute);
                return 0;
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }
    
        // channelId never reaches the adapter, so the gain is set engine-wide, just as
        // setVolume(int gain) does.
        public int setVolume(int channelId, int volumePercent) {
            try
            {
                AudioEngineACAdapter.setAnalogGain(volumePercent);
                return 0;
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }
    
        @Override
        public int playDtmf(int dtmfIndex, int dtmfDirection) {
            try
            {
                AudioEngineACAdapter.playTone(dtmfIndex, dtmfDirection);
                return 0;
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }
    
        @Override
        public int sendDtmf(int channelId, int dtmfIndex, int duration)
        {
            try
            {
            	Log.d(TAG, "send dtmfindex: "+dtmfIndex+ " with duration of: "+duration);
            	// The engine gets the duration plus 10; a request of 100 is sent as 110. The 20 ms
            	// sleep blocks the calling binder thread. An interrupt during it lands in the
            	// catch and returns -1 even though the tone was already sent.
            	int result =  AudioEngineACAdapter.sendTone(channelId, dtmfIndex, duration + 10);
            	// Short pause after sending the tone
            	Thread.sleep(20);
            	
            	return result;
            }
            catch(Exception ex)            
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }
    
        @Override
        public void startPlayFile(String playFileName, String filePlayType, String mixOption, int mix_direction) {
            try
            {
                // filePlayType and mixOption must be exact enum constant names. The
                // IllegalArgumentException that valueOf throws for any other name is not caught
                // here, since only AudioEngineACException is.
                AudioEngineACAdapter.playFile(playFileName, EnumsAC.FileType.valueOf(filePlayType), EnumsAC.MixOption.valueOf(mixOption), mix_direction);
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
            }
        }
    
        @Override
        public void stopPlayFile() {
            try
            {
                AudioEngineACAdapter.stopPlayFile();
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
            }  
        }
    
        @Override
        public void stopChannel(int channelId, boolean sendBye)
        {
            try
            {
                AudioEngineACAdapter.stopChannel(channelId, sendBye);
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
            }
        }

        @Override
        public int startChannel(ChannelConfiguration channelConf)
        {
            try
            {
                return AudioEngineACAdapter.startChannel(channelConf);
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }

        @Override
        public int setHold(int channelId, boolean toHold)
        {
            try
            {
                AudioEngineACAdapter.setHold(channelId, toHold);
                return 0;
            }
            catch(Exception ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }

        @Override
        public int getMaxVolume()
        {
            try
            {
                return AudioEngineACAdapter.getMaxVolume();
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            } 
        }

        @Override
        public int getMinVolume()
        {
            try
            {
                return AudioEngineACAdapter.getMinVolume();
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            } 
        }

        @Override
        public void setChannelNotActive(int channelId, IRemoteServiceCallback callback) throws RemoteException {
            // The remote callback is stored before the shared JNI listener is registered, so an
            // event that arrives right away already finds it.
            rtpChannelServiceCallback = callback;
            AudioEngineACAdapter.setChannelNotActive(channelId, rtpChannelJniCallback);
        }
        
        @Override
        public void addToConference(int channelIdToAdd) throws RemoteException
        {
            AudioEngineACAdapter.addToConference(channelIdToAdd);
        }

        @Override
        public void removeFromConference(int channelIdToAdd) throws RemoteException
        {
            AudioEngineACAdapter.removeFromConference(channelIdToAdd);
        }
        
        @Override
        public int setVolume(int gain) throws RemoteException
        {
            try
            {
                AudioEngineACAdapter.setAnalogGain(gain);
                return 0;
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }

        @Override
        public int changeVolume(int volume) throws RemoteException
        {
            try
            {
                AudioEngineACAdapter.changeVolume(volume);
                return 0;
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }

        @Override
        public void setSilkNBPayloadType(int SilkNBPayloadType) throws RemoteException
        {
            AudioEngineACAdapter.setSilkNBPayloadType(SilkNBPayloadType);
        }
        
        @Override
        public void setLogLevel(int logLevel) throws RemoteException
        {
            AudioEngineACAdapter.setLogLevel(logLevel);
        }

        // Replaces any callback already registered for the channel. Remove and add run under the
        // same lock (removeCallback's own synchronized re-enters it), so two concurrent
        // registrations cannot leave two entries.
        @Override
        public int registerQoSReportCallback(IQosCallback toRegisterCallback, int channelId) throws RemoteException
        {
            //Check if not already in list
            QosCallback callback = new QosCallback();
            callback.channel = channelId;
            callback.callback = toRegisterCallback;
            synchronized (qosCallbacks)
            {
                removeCallback(channelId);
                qosCallbacks.add(callback);
            }
            return 0;
        }

        @Override
        public int removeQoSReportCallback(int channelId) throws RemoteException
        {
            // Returns 0 whether or not a callback existed for the channel.
            removeCallback(channelId);
            return 0;
        }

        @Override
        public int setUseIncomingRTP(int channelId, boolean value) throws RemoteException
        {
        	return CustomSocketManager.setUseIncomingRTP(channelId, value);
        }

        @Override
        public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException
        {
            // Stored before the wrapper is registered, so route reports that arrive at once are
            // delivered.
            iAudioRoutesCallback = callback;
            return AudioEngineACAdapter.registerAudioRoutesCallback(audioRoutesWrapperCallbackAC);
        }

        @Override
        public int unregisterAudioRoutesCallback() throws RemoteException
        {
            return AudioEngineACAdapter.unregisterAudioRoutesCallback();
        }

        @Override
        public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException
        {
            // Same order as for the routes callback: the remote target is stored first, then the
            // wrapper is registered.
            iAudioRouteChangedCallback = callback;
            return AudioEngineACAdapter.registerAudioRouteChangeWrapperCallback(audioRouteChangeWrapperCallbackAC);
        }

        @Override
        public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException
        {
            return AudioEngineACAdapter.unregisterAudioRouteChangeWrapperCallback();
        }

        @Override
        public int getCurrentAudioRoute() throws RemoteException
        {
            return AudioEngineACAdapter.getCurrentAudioRoute();
        }

        @Override
        public int setAudioRoute(int route) throws RemoteException
        {
            return AudioEngineACAdapter.setAudioRoute(route);
        }

        @Override
        public void setTOS(boolean enable, int value)
        {
            Log.d(TAG, "Setting TOS: Enable = " + enable +", DSCP = " + value);
            AudioEngineACAdapter.setTOS(enable, value);
        }
        
        @Override
        public OpusCodecConfiguration getOpusCodecConfiguration(int channelId) throws RemoteException
        {
            try {
                OPUSParamsAC opusParams = AudioEngineACAdapter.getOpusParams(channelId);
                return new OpusCodecConfiguration(opusParams);
            } catch (AudioEngineACException e){
                Log.d(TAG, "oops:"+e.getMessage());
                return null;
            }
        }

        @Override
        public void setCodecControl(int channelId, boolean useMidNPacket) throws RemoteException
        {
            AudioEngineACAdapter.setCodecControl(channelId, useMidNPacket);
        }

        @Override
        public int setDigitalGain(boolean enable, int percentGain)
        {
            try
            {
                return AudioEngineACAdapter.setDigitalGain(enable, percentGain);
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }

        @Override
        public int getDigitalGain(boolean outDevice)
        {
            try
            {
                return AudioEngineACAdapter.getDigitalGain(outDevice);
            }
            catch(AudioEngineACException ex)
            {
                Log.d(TAG, "oops:"+ex.getMessage());
                return -1;     
            }
        }
        
        @Override
        public void initCodec(int channelId, String name, int payloadType) {
            AudioEngineACAdapter.initCodec(channelId, name, payloadType);
        }
    };

    /**
     * Pairs a channel id with the remote listener that receives QoS scores for it.
     */
    private class QosCallback
    {
        int channel;
        IQosCallback callback;
    }

    /**
     * Maps the engine's rFactor to a score from 0 to 3: above 75 gives 3, 51..75 gives 2, 26..50
     * gives 1, and 25 or less gives 0. For example, 60 gives 2, and exactly 75 gives 2 as well.
     * Both the score and the raw rFactor are forwarded.
     */
    private QoSReportWrapperCallbackAC iQosCallback  = new QoSReportWrapperCallbackAC()
    {
        @Override
        public void QoSReportWrapperCallback(int channel, int rFactor)
        {
            Log.d(TAG, "QoSReportWrapperCallback: channel "+channel+", score: "+rFactor);
            int score = 0;
            if (rFactor > 75)
            {
                score = 3;
            }
            else if (rFactor > 50)
            {
                score = 2;
            }
            else if (rFactor > 25)
            {
                score = 1;
            }
            
            //Get All callbacks for the channel
            List<QosCallback> snapshot;
            // The list is copied under the lock and the remote calls run outside it, so register
            // and remove are not held up by slow listeners.
            synchronized (qosCallbacks)
            {
                snapshot = new ArrayList<QosCallback>(qosCallbacks);
            }
            // Only the entries whose channel matches are called; a failing listener is logged and
            // the rest still get the report.
            for (QosCallback qosCallback : snapshot)
            {
                if (qosCallback.channel == channel)
                {
                    try
                    {
                        qosCallback.callback.QoSReportWrapperCallback(channel, score, rFactor);
                    }
                    catch (RemoteException excp)
                    {
                        Log.d(TAG, "oops: "+excp.getMessage());
                    }
                } //if
            } //for
        }
    };
    
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * The order is: initialise the engine, then wait for VocanomManager only when the CMS
     * attribute enables it, then start the process watchdog.
     */
    @Override
    public void onCreate() {
        //Init AudioEngineACAdapter
        Log.i(TAG, "AudioEngineService created");
        Log.d(TAG, "Calling AudioEngineACAdapter.init()...");

        boolean isVocanomEnabled = CmsAttributeWrapper.getInstance().isVocanomEnabled();
        Log.d(TAG, "Vocanom enabled"+isVocanomEnabled);
        
        initAudioEngine();
        
        if (isVocanomEnabled)
        {
            VocanomManager.waitInit();
        }
        
        startCheckAppRunningThread();
        super.onCreate();
    }

    /**
     * Reads the engine switches from string resources, where only "1" enables a feature; the mode
     * values go through Integer.parseInt. A NumberFormatException is not caught here but reaches
     * the catch in initAudioEngine, which skips the rest of initialisation.
     */
    private void setEngineModes()
    {
        try
        {
            AudioEngineACAdapter.setTOS(getString(R.string.setTos_enable).equals("1"), Integer.parseInt(getString(R.string.setTos_dscp)));
            AudioEngineACAdapter.setNSStatus(getString(R.string.setNSStatus_enable).equals("1"), Integer.parseInt(getString(R.string.setNSStatus_nsmode)));
            AudioEngineACAdapter.setAGCStatus(getString(R.string.setAGCStatus_enable).equals("1"),Integer.parseInt(getString(R.string.setAGCStatus_agcmode)), AudioEngineACAdapter.Scope.MIC);
            AudioEngineACAdapter.setECStatus(getString(R.string.setECStatus_enable).equals("1"));
        }
        catch(AudioEngineACException ex)
        {
            Log.d(TAG, "oops:"+ex.getMessage());
        }
    }

    /**
     * Applies the VAD resource settings to one channel; "1" enables VAD, and "1" for disableDTX
     * turns DTX off.
     */
    private void setVadStatus(int channelId)
    {
        try
        {
            AudioEngineACAdapter.setVADStatus(
                    channelId,
                    getString(R.string.setVADStatus_enable).equals("1"), 
                    Integer.parseInt(getString(R.string.setVADStatus_vadmode)),
                    getString(R.string.setVADStatus_disableDTX).equals("1"));
        }
        catch(AudioEngineACException ex)
        {
            Log.d(TAG, "oops:"+ex.getMessage());
        }
    }

    /**
     * The watchdog is stopped first. Then each channel id from 0 to maxChannels-1 is terminated,
     * with a failure for one id logged while the loop continues, and the engine is terminated only
     * after the channels.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "AudioEngineService destroyed");
        stopCheckAppRunningThread();
        int maxChannels = PicoUtils.getMaxNrOfSipSessions();
        AudioEngineACAdapter.removeQoSReportCallback();
                
        //Destroy the channels
        for (int channelId = 0; channelId < maxChannels; ++channelId)
        {
            try 
            {
                AudioEngineACAdapter.terminateChannel(channelId);
            } 
            catch (AudioEngineACException e) 
            {
                Log.d(TAG, "oops:"+e.getMessage());
            }
        }
                
        //Destroy the Engine
        try 
        {
            AudioEngineACAdapter.terminateEngine();
        } 
        catch (AudioEngineACException e) 
        {
            Log.d(TAG, "oops:"+e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Removes at most one entry, the last one that matches; since registration keeps a single
     * entry per channel, that one entry is the match.
     */
    protected void removeCallback(int channelId)
    {
        synchronized (qosCallbacks)
        {
        QosCallback toRemoveCallback = null;
        for (QosCallback inCallback: qosCallbacks)
        {
            if(inCallback.channel == channelId)
            {
                toRemoveCallback = inCallback;
            }
        }
        if (toRemoveCallback != null) qosCallbacks.remove(toRemoveCallback);
        }
    }
    
    /**
     * The watchdog captures the package name once and compares it with the process names the
     * ActivityManager reports.
     */
    private void startCheckAppRunningThread()
    {
        final String packName = getPackageName();
        checkAppRunningthread = new Thread(new Runnable()
        {
            
            @Override
            public void run()
            {
                Thread thisThread = Thread.currentThread();
                // The loop runs until stopCheckAppRunningThread clears the field or the app's
                // process disappears.
                while (checkAppRunningthread == thisThread)
                {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    
                    boolean processRunning = false;
                    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                    if (procList != null)
                    {
                        for (ActivityManager.RunningAppProcessInfo procInfo : procList)
                        {
                            if (packName.equals(procInfo.processName))
                            {
                                processRunning = true;
                            }
                        }
                    }
                    
                    // A process in an error state still counts as running, so only a process
                    // missing from both lists stops the service.
                    if (!processRunning)
                    {
                        List<ActivityManager.ProcessErrorStateInfo> errorList = am.getProcessesInErrorState();
                        if (errorList != null)
                        {
                            for (ActivityManager.ProcessErrorStateInfo procInfo: errorList)
                            {
                                if (packName.equals(procInfo.processName))
                                {
                                    processRunning = true;
                                }
                            }
                        }
                    }
                    
                    // stopOpenChannels is called and the loop ends; nothing restarts the watchdog
                    // afterwards.
                    if (!processRunning)
                    {
                        Log.i(TAG, "Did not find process: " +packName+" !!! Stopping AudioEngineService");

                        stopOpenChannels();
                        
                        break;
                    }
                    
                    try
                    {
                        // An interrupt is only logged. The loop then checks the field again, which
                        // stopCheckAppRunningThread has already cleared, so the thread exits.
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException exp)
                    {
                        Log.i(TAG, "startCheckAppRunningThread was interrupted");
                    }
                }
            }
        });
        checkAppRunningthread.start();
    }

    
    /**
     * stopSelf leads to onDestroy once the system destroys the service, and onDestroy terminates
     * the channels and the engine.
     */
    private void stopOpenChannels()
    {
        //All channels automatically closed by onDestroy
        stopSelf();
    }
    
    private void stopCheckAppRunningThread()
    {
       // The field is read once into temp and cleared before the interrupt, so that when the
       // thread wakes, its identity check fails.
       Thread temp = checkAppRunningthread;
       checkAppRunningthread = null;
       if (temp != null)
       {
           temp.interrupt();
       }
    }
    
    /**
     * Runs the whole setup in one try that catches any Exception: a failure at any step skips
     * every later channel and the QoS registration.
     */
    private void initAudioEngine()
    {
        //Init AudioEngine
        try
        {
            AudioEngineACAdapter.init(this, Log.getLogLevel(), CodecUtils.getEnableAudioRecord(), CodecUtils.getRecordLocations());
            AudioEngineACAdapter.setLogLevel(Log.getLogLevel());
            int maxChannels = PicoUtils.getMaxNrOfSipSessions();
            setEngineModes();
                    
            //Create all channels
            for (int iii = 0; iii < maxChannels; ++iii)
            {
                // The supported-codec list is parsed again for each channel. Every codec is
                // initialised on the channel with its preferred payload type.
                int channelId = AudioEngineACAdapter.createChannel();
                setVadStatus(channelId);
                List<SupportedCodec> codecs = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list);
                for (SupportedCodec codec: codecs)
                {
                    if (codec.getMime().equals("SILK"))
                    {
                        // SILK entries also set the engine-wide narrowband or wideband payload
                        // type, chosen by matching their clock rate to the configured sampling
                        // rates; a SILK entry with any other rate sets neither.
                        if (codec.getClockRate() == PicoUtils
                                .getStringInteger(R.string.codec_silk_nb_sampling_rate))
                        {
                            AudioEngineACAdapter.setSilkNBPayloadType(codec.getPreferredPt());
                        } 
                        else if (codec.getClockRate() == PicoUtils
                                .getStringInteger(R.string.codec_silk_wb_sampling_rate))
                        {
                            AudioEngineACAdapter.setSilkWBPayloadType(codec.getPreferredPt());
                        }
                    }
                    AudioEngineACAdapter.initCodec(channelId, codec.getMime(), codec.getPreferredPt());
                }
            }
                    
            //Qos monitoring on the engine
            Log.d(TAG, "Setting up Qos for AC engine ");
            // Registered only after every channel has been created, so reports are forwarded
            // through the qosCallbacks list by channel id.
            AudioEngineACAdapter.registerQoSReportCallback(iQosCallback);
        }
        catch (Exception exp)
        {
            Log.i(TAG, "ERROR in Audio Engine initialization !!!", exp);
        } //catch
    }
}
