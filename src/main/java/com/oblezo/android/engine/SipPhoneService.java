/*
 * Starts the SIP phone side each time its job runs. It marks the service started, arms the SIP
 * alarm, and handles a pending restart either with a silent login or by opening the splash screen,
 * then clears the restart flags. When the app state is CRUSHED, it switches the state to ACTIVE
 * and re-initializes login and the app. Work arrives through enqueueWork under job id 1100 and
 * runs on a JobIntentService worker thread.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.support.v4.app.JobIntentService;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

 public class SipPhoneService extends JobIntentService{
    static final String TAG = "SipPhoneService";

    final static int JOB_ID = 1100;

    /**
     * Set true on each job run; nothing in this class sets it back.
     */
    public static boolean sipPhoneStarted;

    public static void enqueueWork() {
        enqueueWork(AndroidAdapter.getContext(), SipPhoneService.class, JOB_ID, new Intent(AndroidAdapter.getContext(), SipPhoneService.class));
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SipPhoneService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Log.d(TAG, "service started, pid=" + android.os.Process.myPid());
        sipPhoneStarted =true;
        
        // permitAll lifts StrictMode thread checks for this worker thread, so the disk and network
        // work of the login calls below raises no policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
                
        // SIPAlarmReceiver schedules only while the app state is ACTIVE, so with a CRUSHED state
        // this call arms nothing.
        SIPAlarmReceiver.start();

        if (Prefs.getRestartMode()) {
            if (Prefs2.getBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN)) {
                Log.d(TAG, "silent restart");
                BaseCmmsLoginActivity.initCMMS();
                // Peerless branding logs in silently with the device IMEI; every other branding
                // uses the Paltel handler.
                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
                    Log.d(TAG, "peerless reloadConfiguration");
                    PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(AndroidAdapter.getContext()));
                } else {
                    Log.d(TAG, "generic reloadConfiguration");
                    PaltelLoginHandler.getInstance().runSilentLogin();
                }
            } else  {
                Log.d(TAG, "normal restart");
                Intent intent_ = new Intent(AndroidAdapter.getContext(), SplashActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_);
            }
        }
        // Both flags are cleared on every run, whichever branch ran, so a restart is handled only
        // once.
        Prefs2.setBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN, false);//off the flag of silent login
        Prefs.setRestartMode(false);

            switch (LoginManager.getAppState()){
            case CRUSHED:{
                Log.d(TAG, "start crash state");
                NotificationUtils.getInstance().setRegisterState(false);
                // The state becomes ACTIVE before startAppAfterCrash, so anything it reaches that
                // checks for ACTIVE sees an active app.
                LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
                startAppAfterCrash();
                Log.d(TAG, "end crash state");
                break;
            }           
            default:
                break;
        }
    }
    
    /**
     * Fetches a token, then runs PhApp.init and the login-state callback with the login method set
     * to SILENT_LOGIN. It then marks the app initialized, sets the method to PICO_LOGIN, and sets
     * the notification's register state from the live registration.
     */
    private void startAppAfterCrash(){
        LoginManager.performGetToken();
        LoginManager.loginMethod=LoginClassification.LoginMethod.SILENT_LOGIN;
        PhApp.init();
        MVPhoneCommands.loginStateChanged(0, 0);
        PhApp.appInit = true;
        LoginManager.loginMethod=LoginClassification.LoginMethod.PICO_LOGIN;
        NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
    }


}
