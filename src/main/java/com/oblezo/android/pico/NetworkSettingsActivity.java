/*
 * Edits the stored local connection policy through three switches: automatic, Wi-Fi and 3G. One
 * shared listener turns the switch states into a policy with getCBState, redraws the switches with
 * updateCBState and saves the policy. It then logs in or logs out depending on
 * ConnectionManager.checkLocalConnectionPolicy. The updatingCB flag keeps the listener from
 * reacting to its own redraws. lastLocalConnectionPolicy remembers the previous choice for when
 * the user leaves both network switches unchecked.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.ACSwitch;

public class NetworkSettingsActivity extends BaseToolbarActivity {
    static String TAG = "NetworkSettingsActivity";

    private ACSwitch automaticCB, selectionWifiCB, selection3GCB;
    /**
     * Previous policy, used by getCBState when no switch is checked; initGUI replaces this initial
     * value with the saved one.
     */
    private ConnectionManager.LocalConnectionPolicy lastLocalConnectionPolicy =
            ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS;
    /**
     * True while switches are set from code. setChecked fires the change listener, so without this
     * flag each redraw would re-enter the listener and save and log in again.
     */
    private boolean updatingCB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_settings);
        initGUI();
    }

    private void initGUI() {
        automaticCB = (ACSwitch) findViewById(R.id.network_settings_automatic_cb);
        selectionWifiCB = (ACSwitch) findViewById(R.id.network_settings_selection_wifi_cb);
        selection3GCB = (ACSwitch) findViewById(R.id.network_settings_selection_3g_cb);
        OnCheckedChangeListener cbChange = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every switch shares this listener; switch changes made by updateCBState are
                // ignored while it runs, and the resulting state is read from the switches.
                if (updatingCB) {
                    return;
                }
                // Example: automatic off, Wi-Fi on and 3G off gives WIFI_ONLY.
                ConnectionManager.LocalConnectionPolicy policy = getCBState();
                NetworkSettingsActivity.this.lastLocalConnectionPolicy = policy;

                updatingCB = true;
                updateCBState(policy);
                updatingCB = false;
                // Marks the policy as changed in Prefs2 before the new value is saved.
                Prefs2.setBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG, true);
                Prefs.setLocalConnectionPolicy(policy);
                // When checkLocalConnectionPolicy returns true, an offline-login session clears
                // app-open and restarts the application, and any other session logs in. When it
                // returns false, the engine is moved to a logged-out state.
                if (ConnectionManager.checkLocalConnectionPolicy(policy)) {

                    if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
                        Prefs.setAppOpen(false);
                        PicoUtils.restartApplication();
                    } else {
                        // Login runs on its own thread so the listener returns to the UI at once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MVPhoneCommands.login();
                            }
                        }).start();
                    }
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reports the login state, marks the phone unregistered, then logs
                            // out, all off the UI thread.
                            MVPhoneCommands.loginStateChanged(0, 0);
                            MVPhoneCommands.setRegisteredState(false);
                            MVPhoneCommands.logout();
                        }
                    }).start();
                }
                NetworkSettingsActivity.this.lastLocalConnectionPolicy = policy;
            }
        };

        automaticCB.setOnCheckedChangeListener(cbChange);
        selectionWifiCB.setOnCheckedChangeListener(cbChange);
        selection3GCB.setOnCheckedChangeListener(cbChange);

        // if currenct policy is none, set automatic (WA)
        if (Prefs.getLocalConnectionPolicy() == ConnectionManager.LocalConnectionPolicy.NONE) {
            Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.AUTOMATIC);
        }

        // Seeds the previous policy from the saved value, then draws the switches with the guard
        // set so the initial setChecked calls do not save or log in.
        lastLocalConnectionPolicy = Prefs.getLocalConnectionPolicy();
        updatingCB = true;
        updateCBState(Prefs.getLocalConnectionPolicy());
        updatingCB = false;

        LinearLayout CSSection = (LinearLayout) findViewById(R.id.network_settings_content_sharing);
        if (CSUtils.CSEnable()) {
            CSSection.setVisibility(View.GONE);
        } else {
            CSSection.setVisibility(View.GONE);
        }
    }

    /**
     * AUTOMATIC unchecks and disables both network switches, so only the automatic switch can be
     * changed. Every other listed policy enables all three switches. A policy with no case here,
     * such as NONE, leaves the switches as they are.
     */
    private void updateCBState(ConnectionManager.LocalConnectionPolicy policy) {
        switch (policy) {
            case AUTOMATIC:
                automaticCB.setChecked(true);
                selectionWifiCB.setChecked(false);
                selectionWifiCB.setEnabled(false);
                selection3GCB.setChecked(false);
                selection3GCB.setEnabled(false);
                break;
            case BOTH_NETWORKS:
                automaticCB.setChecked(false);
                selectionWifiCB.setChecked(true);
                selectionWifiCB.setEnabled(true);
                selection3GCB.setChecked(true);
                selection3GCB.setEnabled(true);
                break;
            case WIFI_ONLY:
                automaticCB.setChecked(false);
                selectionWifiCB.setChecked(true);
                selectionWifiCB.setEnabled(true);
                selection3GCB.setChecked(false);
                selection3GCB.setEnabled(true);
                break;
            case THIRD_GENARATION_ONLY:
                automaticCB.setChecked(false);
                selectionWifiCB.setChecked(false);
                selectionWifiCB.setEnabled(true);
                selection3GCB.setChecked(true);
                selection3GCB.setEnabled(true);
                break;
        }
    }

    /**
     * Checks in a fixed order: automatic first, then both networks, then Wi-Fi, then 3G. This
     * means a checked automatic switch wins whatever the network switches show.
     */
    private ConnectionManager.LocalConnectionPolicy getCBState() {
        if (automaticCB.isChecked()) {
            return ConnectionManager.LocalConnectionPolicy.AUTOMATIC;
        } else if (selectionWifiCB.isChecked() && selection3GCB.isChecked()) {
            return ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS;
        } else if (selectionWifiCB.isChecked()) {
            return ConnectionManager.LocalConnectionPolicy.WIFI_ONLY;
        } else if (selection3GCB.isChecked()) {
            return ConnectionManager.LocalConnectionPolicy.THIRD_GENARATION_ONLY;
        } else {
            // if no box is cecked, set reversed previous policy (WA)
            switch (lastLocalConnectionPolicy) {
                // Example: with the previous policy WIFI_ONLY and 3G already off, unchecking Wi-Fi
                // returns THIRD_GENARATION_ONLY, and the redraw then checks 3G.
                case WIFI_ONLY:
                    return ConnectionManager.LocalConnectionPolicy.THIRD_GENARATION_ONLY;
                case THIRD_GENARATION_ONLY:
                    return ConnectionManager.LocalConnectionPolicy.WIFI_ONLY;
                // Example: unchecking automatic when the previous policy was AUTOMATIC leaves both
                // disabled network switches off, so this returns BOTH_NETWORKS and the redraw
                // checks and enables both.
                default:
                    return ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity explicitly and still passes the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
