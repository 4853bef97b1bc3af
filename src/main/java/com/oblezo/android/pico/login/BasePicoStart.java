package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * The main screen's base: it marks the application open, takes a call announced by push, and
 * sends a user who is not logged in back to the splash screen (stopCurrentAction tells the
 * subclass to stop its own start).
 */
public class BasePicoStart extends BaseToolbarActivity {

    private static final String TAG = "BasePicoStart";

    protected boolean stopCurrentAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Prefs.getPushMode()) {
            // The app was started by a push call: it starts, then takes the call.
            Log.d(TAG, "start from push call");
            Prefs.setAppOpen(true);
            PhApp.forcedInit();
            startPushCall();
            return;
        }

        LoginManager.AppLoginState appState = LoginManager.getAppState();
        if (appState != LoginManager.AppLoginState.ACTIVE) {
            Log.d(TAG, "not logged in (" + appState + "), back to the splash screen");
            stopCurrentAction = true;
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        Prefs.setAppOpen(true);
    }

    /**
     * Takes the call announced by push: the push account is made from the stored push parameters
     * and an INVITE replacing the announced dialog is sent. Parameters past their expiry end the
     * push call state instead.
     */
    public static void startPushCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginManager.createPushAccount();
                C2dmCallParams params = Prefs.getPushModeCallParams();
                if (params.getTimestamp() < System.currentTimeMillis()) {
                    Log.d(TAG, "push call expired");
                    Prefs.setPushModeCallState(false);
                    Prefs.setPushMode(false);
                    return;
                }
                Log.d(TAG, "start push call");
                if (!MVPhoneCommands.callWithReplace(params.getFromTag(), params.getToTag(), params.getCallId(),
                        params.getCallerId(), params.getCallerId())) {
                    Prefs.setPushModeCallState(false);
                }
            }
        }, "PushCall").start();
    }
}
