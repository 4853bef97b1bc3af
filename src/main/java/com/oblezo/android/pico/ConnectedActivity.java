/*
 * Drives the in-call screen for a connected call: onCreate registers callbacks for call
 * termination, broken audio channels, quality-of-service reports, audio route changes and
 * connectivity changes, and onDestroy unregisters the same six. Callbacks post their UI work onto
 * handler. Quality reports feed two paths: a rate-limited warning (sound, vibration, popup) and a
 * handover counter in callHandoverRetries that can turn Wi-Fi off, and connectivity changes reset
 * that counter. Closing goes through closeCurrentScreen, which finishes only once no sessions
 * remain and defers the finish to onResume via executeFinish while the screen is off.
 */
package com.oblezo.android.pico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.intentservice.CallForegroundService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sensors.ProximitySensor;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Date;

public class ConnectedActivity extends VideoBaseActivity {
    public final static String SPEAKER_ON = "speaker";

    private static final String TAG = "Connected";
    private                  Bundle savedInstanceState;

    private final int VOLUME_STEPS = 6;
    private final int VOLUME_MAX_PERCENTAGE = 100;
    /**
     * Counts consecutive poor QoS scores toward a Wi-Fi handover; after a connectivity change it
     * can start below zero, so extra poor reports are needed first.
     */
    public int callHandoverRetries = 0;
    public String strConnected = "";

    private CallBackHandler.ConnectivityChangeCallback connectivityChangeCallback = new CallBackHandler.ConnectivityChangeCallback() {
        @Override
        public void onConnectivityChange(final boolean connected) {
            Log.d(TAG, "Connectivity change connected: " + connected + " reset handover retries");
            CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance().getCallQualitySettings();
            // Starts the counter below zero as a grace period after the network changed: with a
            // reset number of 3 it becomes -3, so with handover retries of 2 it takes 5
            // consecutive poor scores to act. Without settings it restarts at 0.
            callHandoverRetries = callQualitySettings != null ? 0 - callQualitySettings.getCallHandoverResetNr() : 0;
        }
    };


    /**
     * Receives per-channel quality reports; qualityIndication drives the on-screen indicator and
     * the warning, while qosScore drives the handover check.
     */
    private IQosCallback channelQualityOfServiceCallback = new IQosCallback.Stub() {
        @Override
        public void QoSReportWrapperCallback(int channel, final int qualityIndication, final int qosScore) throws RemoteException {
            Log.d(TAG, "ConnectedActivity: QoSReportWrapperCallback: " + qualityIndication);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "QOS " + qualityIndication);

                        CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance().getCallQualitySettings();

                        if (callQualitySettings != null && callQualitySettings.isEnableCallQualitySettings()) {
                            boolean showError = false;
                            // Subtracting one makes the warning fire strictly below the configured
                            // value: a threshold of 3 warns on indications 0 to 2, and -1 is
                            // skipped by the next check.
                            int threshold = callQualitySettings.getTreshold() - 1;

                            if (qualityIndication != -1 && qualityIndication <= threshold) {
                                long currentTimeMilli = new Date().getTime();
                                long delay = callQualitySettings.getMessageIntervalSec() * 1000;
                                // Rate-limits the warning through a persisted timestamp: with an
                                // interval of 30 seconds, a poor report 10 seconds after the last
                                // warning changes nothing, while one 31 seconds later warns again
                                // and moves the timestamp.
                                if (Prefs.getLastQosErrorMessageTime() + delay < currentTimeMilli) {
                                    Prefs.setLastQosErrorMessageTime(currentTimeMilli);
                                    showError = true;
                                }
                            }

                            // Once warnings are enabled, the indicator is updated for every
                            // report, whether or not the warning fires.
                            if (cla != null) {
                                setQuality(qualityIndication);
                                setDetails();
                            }

                            if (showError) {
                                executeQosIndicationError();
                                showQosErrorPopup();
                            }
                        }
                        // This runs even when quality warnings are disabled, but not when the
                        // settings are null.
                        if (callQualitySettings != null) {
                            checkCallHandover(callQualitySettings, qosScore);
                        }
                    }
                });
            }
        }
    };

    /**
     * Counts consecutive reports whose score is at or below the handover threshold, and a better
     * score restarts the count. When the count reaches the configured retries it resets to 0 and
     * disables Wi-Fi, but only if the device is on Wi-Fi and GSM service is available. For
     * example, with retries 3 and threshold 2, scores 1, 2, 1 turn Wi-Fi off on the third report,
     * while 1, 4, 1 leaves the count at 1. Nothing happens without an active call or when retries
     * is 0 or less.
     */
    public void checkCallHandover(CallQualitySettings callQualitySettings, int qosScore) {
        Log.d(TAG, "callQualitySettings.getCallHandoverRetries(): " + callQualitySettings.getCallHandoverRetries());
        if (MVPhoneCommands.isActiveCall() && callQualitySettings.getCallHandoverRetries() > 0) {
            Log.d(TAG, "callQualitySettings.getCallHandoverThreshold():" + callQualitySettings.getCallHandoverThreshold());
            Log.d(TAG, "callHandoverRetries: " + callHandoverRetries);
            Log.d(TAG, "qosScore: " + qosScore);
            if (qosScore <= callQualitySettings.getCallHandoverThreshold()) {
                ++callHandoverRetries;
            } else {
                callHandoverRetries = 0;
            }

            if (callHandoverRetries >= callQualitySettings.getCallHandoverRetries()) {
                // The count is reset before acting, so the next poor run starts afresh even if
                // Wi-Fi stays on.
                callHandoverRetries = 0;
                ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isConnectedWifi = (NetworkUtils.getNetworkTypeAsInt(cm) == ConnectivityManager.TYPE_WIFI);
                Log.d(TAG, "Wifi enabled: " + isConnectedWifi);
                boolean gsmEnabled = PhApp.isGSMServiceAvailable();
                Log.d(TAG, "GSM service enabled: " + gsmEnabled);
                if (isConnectedWifi && gsmEnabled) {
                    WifiManager wm = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
                    wm.setWifiEnabled(false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // super
        setContentView(R.layout.call_layout); // inflate view frm xml
        Log.d(TAG, "onCreate()");
        // The call-start hooks for Wi-Fi management and emergency VoIP run before the UI is built.
        WifiManagmentManager.getInstance().onStartCall();
        EmergencyVoipManager.getInstance().onStartCall();
        this.savedInstanceState = savedInstanceState;
        PhApp.setCurrentActivity(this);

        // Each registration here has a matching unregister in onDestroy, so adding a callback
        // needs both.
        CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
        AudioEngineConnection.registerChannelNotActiveCallback(channelNotActiveCallback);
        AudioRTPSession.registerChannelQualityOfServiceCallback(channelQualityOfServiceCallback);
        AcAudioManager.getInstance().registerAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
        AcAudioManager.getInstance().registerCurrentAudioRouteChanged(currentAudioRouteChanged);
        CallBackHandler.registerConnectivityChangeCallback(connectivityChangeCallback);
        // Shows a default quality icon until the first QoS report arrives.
        cla.setCallQuality(R.drawable.call_quality_4);
        setCallState(ScreenType.CONNECTED);

        dialNumbersLayout = findViewById(R.id.dial_numbers_layout);

        // Swaps locks: the no-active-call lock is released, and the in-call power lock is taken
        // only when the resource flag enables it.
        releaseActiveCallLock(); // remove no isactivecall lock
        if (PicoUtils.getStringBoolean(R.string.use_power_lock_in_call))
            LockManager.acquireActiveCallLock();

        int currentSessionsSize = MVPhoneCommands.getSessions().size();
        // Contact details are set here only for a single call; with two or more sessions,
        // terminatedCallCallBack later updates them for the remaining active session.
        if (currentSessionsSize == 1) {
            initContactInfo(getCurrentPhoneNumber());
        }

        /*          INIT GUI                    */
        initCallButtons();
        updateButtonsState();

        NotificationUtils.getInstance().removeRegisterState();

        // Not used for video calls (useVideoView); onResume re-acquires the lock under the same
        // condition.
        if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor) && !useVideoView) {
            LockManager.releaseProximitySensorScreenLock();
            LockManager.acquireProximitySensorScreenLock();
        }
        
        // If the call ended before this screen came up, it closes at once, though
        // closeCurrentScreen still does nothing while any session remains.
        if (MVPhoneCommands.terminatedCallFlag) {
            closeCurrentScreen(this);
        }
        
        boolean speakerOn = getIntent().getBooleanExtra(SPEAKER_ON, false);
        
        Log.d("aaa", "onCreate speakerOn "+speakerOn);
        
        // The speaker extra is applied by clicking the speaker button, so the same handler and
        // button state are used as for a tap.
        if (speakerOn) {
            speakerButton.callOnClick();
        }
        
        // the in-call volume chosen in the audio engine settings, for this call's audio
        try {
            // Turns the stored percentage into an engine volume step for the current session; if
            // the audio service is missing or the call fails, the volume is left unchanged and
            // only an error is logged.
            MVPhoneCommands.setVolume(MVPhoneCommands.getCurrentSessionID(),
                    getAudioEngineVolumeIntFromPercentage(Prefs.getInCallAudioEngineVolume()));
        } catch (Exception e) {
            Log.e(TAG, "cannot set the in-call volume", e);
        }

        // Started last; onDestroy stops it.
        CallForegroundService.startService(this);
        Log.d(TAG, "end of onCreate()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent reaching this existing screen can switch the speaker on too; a false or
        // missing extra leaves the route as it is.
        boolean speakerOn = intent.getBooleanExtra(SPEAKER_ON, false);

        Log.d("aaa", "onNewIntent speakerOn "+speakerOn);
        
        if (speakerOn) {
            speakerButton.callOnClick();
        }                
    }

    /**
     * Plays the poor-quality sound only when ringing is enabled and vibrates for 40 ms only when
     * vibration is enabled, so either, both or neither may happen.
     */
    private void executeQosIndicationError() {
        if (Prefs.getDeviceRingState() == RingManager.DeviceRingState.RING_ENABLED) {
            RingManager.startRingingMP("poor_call_quality.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState());
        }
        if (Prefs.getDeviceVibrateState() == RingManager.DeviceVibrateState.VIBRATE_ENABLED) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(40);
        }
    }

    private void showQosErrorPopup() {
        // A non-null popupDialog means a warning is already showing, so reports never stack
        // popups.
        if (popupDialog != null)
            return;

        DialogInterface.OnClickListener leftListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeQosErrorPopup();

                // Dismissing restarts the rate-limit window, so the next warning waits a full
                // interval from the tap rather than from when the popup opened.
                Prefs.setLastQosErrorMessageTime(new Date().getTime());
            }
        };
        popupDialog = GUIUtils.createAlertDialog(this, getString(R.string.low_quality_popup_title), getString(R.string.low_quality_popup_msg), leftListener, getString(R.string.low_quality_popup_ok), null, null, getPopUpErrorIcon());
    }

    private void closeQosErrorPopup() {
        // A second call finds null and does nothing.
        if (popupDialog != null) {
            popupDialog.cancel();
            popupDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An incoming call that is still ringing takes priority: its screen is brought forward and
        // nothing below runs.
        if (MVPhoneCommands.isIncomingCall() && IncomingCallActivity.active) {
            Log.d(TAG, "restart incoming call ");
            startActivity(new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class));
            return;
        }
        
        // closeCurrentScreen sets executeFinish when the call ended with the screen off, and the
        // finish happens now that the screen is back.
        if (executeFinish) {
            LockManager.releaseProximitySensorScreenLock();
            finish();
            return;
        }
        
        // During a push-mode call the screen stays open even though no active call is reported.
        if (!MVPhoneCommands.isActiveCall() && !Prefs.getPushModeCallState()) {
            Log.i(TAG, "no active call in onresume");
            closeCurrentScreen(this);
            return;
        }

        if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor) && !useVideoView) {
            LockManager.acquireProximitySensorScreenLock();
        }

        updateAudioRoutes();
    }

    /**
     * Static so other call screens can use it, and it does nothing while any session remains. With
     * zero sessions it clears the call notification, restores music and releases the active-call
     * lock. It then finishes at once if the screen is on; if the screen is off it only sets
     * executeFinish, and the activity finishes in its next onResume.
     */
    public static void closeCurrentScreen(BaseToolbarActivity activity) {
        int sessions = MVPhoneCommands.getSessions().size();
        if (sessions == 0) {
            NotificationUtils.getInstance().removeNotificationCall();
            RingManager.restoreMusic();
            LockManager.releaseActiveCallLock();
            Log.d(TAG, "closeCurrentScreen() - no active call - finish()");
            PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                LockManager.releaseProximitySensorScreenLock();
                activity.finish();
            } else {
                activity.executeFinish = true;
            }
        }

    }

    /**
     * Maps a 0-100 percentage onto the engine's min..max steps and stores back the percentage the
     * chosen step really gives. With min -5 and max 5 the range is 11: 50% gives 5.5, rounded to
     * 6, minus 5 gives step 1, stored as (5+1)/11 = 54%. 100% gives 11-5 = 6, clamped to 5 and
     * stored as 90%, and 0% gives -5. Throws when the audio service is absent and wraps
     * RemoteException.
     */
    private int getAudioEngineVolumeIntFromPercentage(int percentage) throws Exception {
        IAudioEngineService audioService = AudioEngineConnection.getService();
        if (audioService == null) {
            Log.e(TAG, "cannot change volume, service is crashed");
            throw new Exception("cannot change volume");
        }
        try {
            int max = audioService.getMaxVolume();
            int min = audioService.getMinVolume();
            double range = Math.abs(max) + Math.abs(min) + 1;
            double val = (percentage / 100.0) * range;
            int change = (int)Math.round(val) - Math.abs(min);
            if (change < min) {
                change = min;
            } else if (change > max) {
                change = max;
            }

            int finalPercantage = (int)(((Math.abs(min) + change) / range)*100);

            Log.d(TAG, "change Audio Engine Volumee to: " + change+" range ("+min+"..."+max+") = "+finalPercantage+"%");
            Prefs.setInCallAudioEngineVolume(finalPercantage);

            return change;
        } catch (RemoteException e) {
            throw new Exception(e);
        }
    }

    /**
     * Proximity listener that only logs whether the sensor reads close; setEnableCallButtons sets
     * the dial pad and button flags together.
     */
    class ProximityChange implements ProximitySensor.ProximityChangeListener {
        @Override
        public void onProximityChanged(ProximitySensor.SensorValue sensorValue, float proximityValue) {
            Log.d(TAG, "proximity=" + proximityValue + " buttons disabled = " + (sensorValue == ProximitySensor.SensorValue.CLOSE));
        }

        private void setEnableCallButtons(boolean enable) {
            dialNumbersLayoutEnable = enable;
            buttonClickEnalbed = enable;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "connected screen key down code: " + keyCode + " event: " + event);
        // Only the back key is consumed. With the DTMF pad open it closes the pad, shows the video
        // layout again for video calls and resets the layout; otherwise the task moves to the
        // background and the call screen is kept, not finished. Other keys return false for
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (dtmfVisible) {
                    if (dtmfButton != null) dtmfButton.setSelected(false);
                    if (useVideoView) findViewById(R.id.video_layout).setVisibility(View.VISIBLE);
                    closeDtmfView();
                    setCurrectLayout();
                } else {
                    boolean dontDestroy = true;
                    moveTaskToBack(dontDestroy);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when an active call was found and a hangup was tried, even if hangup threw (the
     * error is only logged), so the caller treats the key as handled; false lets the default
     * action run.
     */
    boolean actionEndCall() {
        if (MVPhoneCommands.isActiveCall()) {
            Log.d(TAG, "KEYCODE_ENDCALL during active call - Hangup");
            try {
                hangup();
                NotificationUtils.getInstance().removeNotificationCall();
            } catch (Throwable e) {
                Log.e(TAG, "hangup error", e);
            }
            return true;
        } else {
            Log.d(TAG, "KEYCODE_ENDCAll and no incoming/active call - default action");
            return false;
        }
    }

    /**
     * Runs on the handler after any call ends. When the last session is gone, the screen moves to
     * ENDED, blocks the dial pad and buttons, and closes. When another call remains, the details,
     * option icon and contact of the active session are refreshed and the current call is flagged
     * for the database.
     */
    CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {
        @Override
        public void terminatedCall(final SipResponse response, final int sipCode) {
            Log.i(TAG, "terminatedCallCallBack");
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MVPhoneCommands.getSessions().isEmpty()) {
                            setCallState(ScreenType.ENDED);
                            dialNumbersLayoutEnable = false;
                            buttonClickEnalbed = false;
                            closeCurrentScreen(ConnectedActivity.this);
                        } else {
                            setDetails();
                            getOptionIcon();
                            String id = MVPhoneCommands.getActiveSessionID();
                            if (id != null) updateContactInfo(id);

                            PhApp.addCurrentCallToDB = true;
                        }
                    }
                });
            }
        }
    };

    AudioEngineConnection.ChannelNotActiveCallback channelNotActiveCallback = new AudioEngineConnection.ChannelNotActiveCallback() {
        @Override
        public void channelNotActive(int sessionId) {
            Log.d(TAG, "Broken channel in call activity, on channel:" + sessionId);
            // Both flags are set on any broken channel, before the posted check; the error dialog
            // shows only while registered, and its action ends the call through actionEndCall.
            MVPhoneCommands.channelNotActiveFlag = true;
            MVPhoneCommands.isSipAlgNetwork = true;

            if (handler != null) {
                handler.post(new Runnable() {@Override public void run() {
                        if (MVPhoneCommands.isRegistered()) {
                            ErrorHandler.handleCallConnectionError(ConnectedActivity.this, new ErrorHandler.ExecuteFunction() {
                                @Override public void execute() {
                                    actionEndCall();
                                }
                            });
                        }
                    }});
            }
        }
    };

    /**
     * Only logs Bluetooth availability when a device-found broadcast arrives.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
                if (Bluetooth.isAvailable()) {
                    Log.d(TAG, "Bluetooth available");
                } else {
                    Log.d(TAG, "Bluetooth unavailable");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ondesttroy");
        // Any open quality popup is closed before the activity goes.
        closeQosErrorPopup();
        // Unregisters exactly the callbacks registered in onCreate.
        CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
        AudioEngineConnection.unregisterChannelNotActiveCallback(channelNotActiveCallback);
        AudioRTPSession.unregisterChannelQualityOfServiceCallback(channelQualityOfServiceCallback);
        AcAudioManager.getInstance().unregisterAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
        AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(currentAudioRouteChanged);
        CallBackHandler.unregisterConnectivityChangeCallback(connectivityChangeCallback);

        super.onDestroy();

        NotificationUtils.getInstance().removeNotificationCall();

        CallForegroundService.stopService(this);

        // A push-mode call clears its flag and republishes the registration state. If the call was
        // not taken in the foreground, the app is marked closed; otherwise push mode and the
        // foreground flag are cleared and LoginManager.initClrwSettings runs.
        if (Prefs.getPushModeCallState()) {
            Prefs.setPushModeCallState(false);
            NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());

            if (!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND)) {
                Prefs.setAppOpen(false);
            } else {
                Prefs.setPushMode(false);
                Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, false);
                LoginManager.initClrwSettings();
            }
        } else {
            // Normal calls restore the registration notification that onCreate removed.
            NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
        }
    }}
