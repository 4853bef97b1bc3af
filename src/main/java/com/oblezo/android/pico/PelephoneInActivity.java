/*
 * Shows the Pelephone IN status for the account stored under PELEPHONE_USERNAME and lets the user
 * turn it on or off. onCreate registers this activity as the login handler's GUI listener and asks
 * for the current client status. onGetClientStatusResult then checks the push token and the VoIP
 * policy, and calls inScreen to build the screen as either editable or locked off. A checkbox
 * click checks the policy again and sends a status code; onUpdateClientStatusResult handles that
 * answer by rebuilding the screen from the stored PELEPHONE_IN_ENABLED flag and restarting the
 * phone thread. INEnabled and status are shared across these callbacks, and onDestroy removes the
 * listener.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class PelephoneInActivity extends BaseToolbarActivity implements
        PelephoneLoginGuiListener {
    private final static String TAG = "PelephoneInActivity";

    /**
     * Set by the checkbox click and the status 6 send, and read by the retry path in
     * onUpdateClientStatusResult, so a retry resends the code last sent.
     */
    private int status;

    /**
     * Last known on/off state. It comes from the status query (a result of 1 means on), from the
     * checkbox, or from the PELEPHONE_IN_ENABLED preference after an update. inScreen reads it to
     * set the checkbox and the texts.
     */
    private boolean INEnabled = false;
    /**
     * Taken from the SHOW_OK_BUTTON extra, which defaults to false. It sets the OK button's
     * visibility both here and again in inScreen.
     */
    private boolean showOkButton = false;

    /**
     * Intent extra key that the starting activity uses to show the OK button.
     */
    public static final String SHOW_OK_BUTTON = "show_ok_button";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pelephone_in_screen);

        showOkButton = getIntent().getBooleanExtra(SHOW_OK_BUTTON, false);

        Button okButton = (Button) findViewById(R.id.in_ok_button);

        if (!showOkButton) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.VISIBLE);
        }

        // Registered before the request is sent so that the status callbacks are delivered to this
        // activity.
        PelephoneLoginHandler.getInstance().setLoginGuiListener(this);

        // Stays visible until onGetClientStatusResult hides it.
        showProgressDialog();

        PelephoneLoginHandler
                .getInstance()
                .runGetClientStatus(
                        Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));

        // Location updates start only when the use_location_service resource flag is true.
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            ACLocationManagerWrapper.getInstance().startLocationUpdates();
        }
    }

    /**
     * Builds the screen after each status result. When off is true, the checkbox cannot be clicked
     * and the dial-pad button preference is cleared. Because it runs again on every result, the
     * click listeners are set again each time.
     */
    private void inScreen(final boolean off) {

        final CheckBox checkBox = (CheckBox) findViewById(R.id.pelephone_in_cb);

        TextView infoText1 = (TextView) findViewById(R.id.info_1_tv);
        TextView infoText2 = (TextView) findViewById(R.id.info_2_tv);
        TextView infoText0 = (TextView) findViewById(R.id.info_0_tv);
        TextView colorText = (TextView) findViewById(R.id.in_screen_color_text);
        TextView checkBoxText = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView inTitle = (TextView) findViewById(R.id.textView1);

        // On devices that isRTLProblematicDevice flags, all six texts are aligned to START.
        if (isRTLProblematicDevice()) {
            infoText1.setGravity(Gravity.START);
            infoText2.setGravity(Gravity.START);
            infoText0.setGravity(Gravity.START);
            colorText.setGravity(Gravity.START);
            checkBoxText.setGravity(Gravity.START);
            inTitle.setGravity(Gravity.START);
        }

        // Each info line is prefixed with a bullet character and a space.
        infoText1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
        infoText2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showProgressDialog();

                // The policy check returns its result directly, so the progress dialog covers only
                // this call and is hidden before the switch.
                VoipPolicyResult res = ConnectionManager.checkVoipPolicy(true);

                hideProgressDialog();

                switch (res) {
                    case ALLOWED:

                        showProgressDialog();

                        // The code sent is 6 when the screen is off, 2 when the user has just
                        // unchecked the box, and 1 otherwise. For example, with off false and the
                        // box now unchecked, INEnabled becomes false and status becomes 2.
                        status = 1;

                        if (off) {
                            status = 6;
                            INEnabled = false;
                        } else {
                            INEnabled = checkBox.isChecked();
                            if (!INEnabled) {
                                status = 2;
                            }
                        }
                        // The progress dialog shown above is hidden in onUpdateClientStatusResult,
                        // on success or on failure.
                        PelephoneLoginHandler
                                .getInstance()
                                .runUpdateClientStatus(
                                        Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME),
                                        status);
                        break;
                    // The dial-pad button is disabled. With the location service on, error dialog
                    // 2 is shown and its OK only closes it; otherwise a connection error is shown
                    // with the home error text and no button callback.
                    case NOT_ALLOWED:
                        Prefs2.setBoolean(
                                PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED,
                                false);
                        if (PicoUtils
                                .getStringBoolean(R.string.use_location_service)) {
                            DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            };
                            handleLocationError2(onOkClickListener);
                        } else {
                            Prefs2.setBoolean(
                                    PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED,
                                    false);
                            PaltelErrorAndMessageHandler.handleConnectionError(
                                    PelephoneInActivity.this,
                                    null,
                                    getString(R.string.pelephone_in_home_error),
                                    "");
                        }
                        break;
                    // This case acts only when the location service flag is on. The dialog's OK
                    // opens the system location settings, and nothing happens otherwise.
                    case LOCATION_SERVICE_DISABLED:
                        if (PicoUtils
                                .getStringBoolean(R.string.use_location_service)) {
                            DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();

                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Request code LOCATION_ENABLE_REQUEST marks the return from the location
                                    // settings screen.
                                    startActivityForResult(intent, LOCATION_ENABLE_REQUEST);
                                }
                            };
                            handleLocationError1(onOkClickListener);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // The dial-pad button preference follows !off every time the screen is built.
        Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, !off);

        if (off) {
            checkBox.setClickable(false);
        }

        // The checked state comes from INEnabled, not from the user's last tap. After an update,
        // that value is the stored preference.
        checkBox.setChecked(INEnabled);

        Button button = (Button) findViewById(R.id.in_ok_button);
        // PelephonePopupActivity opens only when the stored IN flag is true. The activity finishes
        // in either case.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Prefs2
                        .getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
                    Intent intent = new Intent(PelephoneInActivity.this, PelephonePopupActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        if (!showOkButton) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        // The field is passed in, so the title and coloured text match the checkbox state.
        setText(INEnabled);
    }

    /**
     * This screen does not use popup results.
     */
    @Override
    public void onGetPopupResult(CmmsApiGetPopupResponse result, int status) {
    }

    /**
     * On SUCCESS, a missing push token locks the screen off. The enabled state is re-read from the
     * preference, and the phone thread and account are refreshed before the change is reported. On
     * any other result, an error dialog offers a retry that resends the status code stored in
     * this.status.
     */
    @Override
    public void onUpdateClientStatusResult(PelephoneResultState result,
                                           int status) {
        hideProgressDialog();

        if (result == PelephoneResultState.SUCCESS) {

            String token = FCMWrapper
                    .getInstance().getPushToken();
            boolean res = false;
            // For example, a null token gives res true and so inScreen(true), which leaves the
            // checkbox unclickable.
            if (token == null) {
                res = true;
            }

            INEnabled = Prefs2
                    .getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
            inScreen(res);

            Log.d(TAG, "IN Enabled = " + Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));

            // The phone is marked uninitialised before its thread is rebuilt and the account is
            // updated.
            MVPhoneCommands.setPhoneInitialized(false);

            PhApp.reinitPhoneThread(AndroidAdapter.getContext());
            LoginManager.updateAccount();

            CallBackHandler.pelephoneInChanged(INEnabled);
        } else {
            ErrorButtonCallBack buttonCallBack = new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler
                            .getInstance()
                            .runUpdateClientStatus(
                                    Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME),
                                    PelephoneInActivity.this.status);
                }

                @Override
                public void onOkClick() {
                    // do nothing
                }

            };
            PaltelErrorAndMessageHandler.handleConnectionError(this,
                    buttonCallBack, getString(R.string.connection_error_message), "");
        }
    }

    /**
     * A result of -1 is a failure, 1 means enabled, and any other value means disabled.
     */
    @Override
    public void onGetClientStatusResult(int result, int status) {
        hideProgressDialog();

        if (result != -1) {
            INEnabled = (result == 1);

            CallBackHandler.pelephoneInChanged(INEnabled);

            String token = FCMWrapper
                    .getInstance().getPushToken();
            boolean res = false;
            if (token == null) {
                res = true;
            }

            final boolean res1 = res;

            // With no push token, status 6 is sent on a new background thread without a progress
            // dialog. Its answer arrives later in onUpdateClientStatusResult, which rebuilds the
            // screen again.
            if (res1) {
                // Stored so that a retry after a failed update resends 6.
                PelephoneInActivity.this.status = 6;
                new Thread(new Runnable() {
                    public void run() {
                        PelephoneLoginHandler
                                .getInstance()
                                .runUpdateClientStatus(
                                        Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME),
                                        6);
                    }
                }).start();
            }

            showProgressDialog();

            // The policy result overrides the token check. ALLOWED sets res to false even when the
            // token is null. In that case status 6 is still sent, but the screen stays editable
            // until the update result rebuilds it with off true.
            VoipPolicyResult voipPolicyResult = ConnectionManager.checkVoipPolicy(true);

            hideProgressDialog();

            switch (voipPolicyResult) {
                case ALLOWED:
                    res = false;
                    break;
                // NOT_ALLOWED and LOCATION_SERVICE_DISABLED both force the locked screen. The
                // location dialogs appear only when the location service flag is on.
                case NOT_ALLOWED:
                    res = true;
                    if (PicoUtils
                            .getStringBoolean(R.string.use_location_service)) {
                        DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        };
                        handleLocationError2(onOkClickListener);
                    }
                    break;
                case LOCATION_SERVICE_DISABLED:
                    res = true;
                    if (PicoUtils
                            .getStringBoolean(R.string.use_location_service)) {
                        DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();

                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, LOCATION_ENABLE_REQUEST);
                            }
                        };
                        handleLocationError1(onOkClickListener);
                    }
                    break;
                default:
                    break;
            }

            inScreen(res);
        } else {
            // A retry requests the status again. OK finishes the activity through the base class
            // handler, and only when that handler is not null.
            ErrorButtonCallBack buttonCallBack = new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler
                            .getInstance()
                            .runGetClientStatus(
                                    Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
                }

                @Override
                public void onOkClick() {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                finish();
                            }
                        });
                    }
                }

            };
            PaltelErrorAndMessageHandler.handleConnectionError(this,
                    buttonCallBack, getString(R.string.connection_error_message), "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handler no longer keeps this activity as its listener.
        PelephoneLoginHandler.getInstance().setLoginGuiListener(null);

    }

    @Override
    public void onSignPopupResult(PelephoneResultState result, int status) {}

    /**
     * The parameter shadows the field of the same name. Callers pass the value they want shown.
     */
    private void setText(boolean INEnabled) {
        TextView checkBoxText = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView colorText = (TextView) findViewById(R.id.in_screen_color_text);

        if (INEnabled) {
            checkBoxText
                    .setText(getString(R.string.pelephone_in_text_on_title));
            // The colour resource is read as a string and parsed with Color.parseColor.
            colorText.setTextColor(Color
                    .parseColor(getString(R.color.pelephone_on_color_text)));
            colorText.setText(getString(R.string.pelephone_in_text_on));
        } else {
            checkBoxText
                    .setText(getString(R.string.pelephone_in_text_off_title));
            colorText.setTextColor(Color
                    .parseColor(getString(R.color.pelephone_off_color)));
            colorText.setText(getString(R.string.pelephone_in_text_off));
        }
    }
}
