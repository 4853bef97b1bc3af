/*
 * Runs the app's sign-in flow as a state machine: handleLoginState starts one AsyncTask per step,
 * and each task's onPostExecute picks the next state. The usual path goes from START to GET_TOKEN
 * and RETRIEVE_STRINGS, then to AUTHENTICATE_USER. It passes through ACTIVATE_USER when the device
 * is not yet activated, after the terms have been accepted. It ends with GET_CLRW and
 * UPDATE_PUSH_TOKEN, which opens the main screen. Server failures arrive as numeric codes;
 * LoginCMSResult names them, handelLoginCMSResult turns them into LoginResult values, and
 * handelLoginResult shows the matching dialog or screen. Steps share state through Prefs (customer
 * id, remember-me, activation, UUIDs) and the fields lastCustomerId and lastLoginState. With no
 * usable network, offline mode can open the main screen without the server for a limited number of
 * starts.
 */
package com.oblezo.android.pico.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.net.URLEncoder;

public class UPCLoginActivity extends BaseToolbarActivity {

    private static final String TAG = "UPCLoginActivity";
    /**
     * Bound in initGui and rebound each time it runs, so these are null until the login layout has
     * been set up once; getUserName and the tasks read them.
     */
    private EditText mUsernameET;
    private EditText mPasswordET;
    private ACSwitch mRememberMe;
    /**
     * Request codes matched in onActivityResult; handleVersionUpdate passes UPDATE_RESULT to
     * startActivityForResult.
     */
    public static final int TC_RESULT = 1;
    public static final int UPDATE_RESULT = 2;
    /**
     * Intent extra; when true, START skips country selection even without a domain, and
     * RETRIEVE_STRINGS skips the download and shows the form at once.
     */
    public static final String STRINGS_RETRIEVED = "strings_retrieved";
    /**
     * Extra key for a LoginResult: onCreate reads it as the enum's name, and callUPCDialogActivity
     * and handleVersionUpdate send it to the dialog screen.
     */
    public static final String LOGIN_RESULT = "LOGIN_RESULT";
    /**
     * Snapshot of the Prefs customer id, taken by AuthenticateUserTask before it clears that id.
     * The error handlers use it to choose between the wrong-password and wrong-credentials
     * dialogs, and to deactivate the previous customer.
     */
    public String lastCustomerId = null;
    private boolean stringsRetrieved = false;
    /**
     * Set on every handleLoginState call; the login button checks it for START to decide whether
     * to rerun the whole flow or only authenticate.
     */
    private LoginState lastLoginState = null;
    /**
     * When true, a successful token fetch goes straight to GET_CLRW and skips downloading strings
     * and authenticating.
     */
    private boolean directUUIDMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any state runs, because START and RETRIEVE_STRINGS both consult it.
        stringsRetrieved = getIntent().getBooleanExtra(STRINGS_RETRIEVED, false);
        // Cleared only around the splash setContentView and set back right after, so every later
        // setContentView call sees it true.
        showTitleBar = false;
        setContentView(R.layout.splash);
        showTitleBar = true;
        String resultStr = getIntent().getStringExtra(LOGIN_RESULT);

        // For a deleted device or a deactivated service, the flow jumps to GET_TOKEN and skips the
        // offline check and country selection in START. LoginResult.valueOf throws on an unknown
        // name; the empty catch then lets the normal start below run.
        if (resultStr != null) {
            try {
                LoginResult result = LoginResult.valueOf(resultStr);
                Log.d(TAG, "Login result extra = " + result);
                if ((result == LoginResult.DEVICE_DELETED) || (result == LoginResult.SERVICE_DEACTIVATED)) {
                    handleLoginState(LoginState.GET_TOKEN);
                    return;
                }
            } catch (Exception e) {
            }
        } else {
            Log.d(TAG, "No intent extra provided");
        }
        directUUIDMode = false;
        if (directUUIDMode) {
            initGui();
            Prefs.setSPUuid("bccbcb16");
            ResourceManager.getInstance().setStringValue("branch_name", "Pico");
            ResourceManager.getInstance().setStringValue("cms_version", "5");
            ResourceManager.getInstance().setStringValue("cms", "http://203.0.113.10/cms");
            ResourceManager.getInstance().setStringValue("token_service", "http://203.0.113.10/cms");
            ResourceManager.getInstance().saveSto();
            handleLoginState(LoginState.GET_TOKEN);
        } else {
            // Normal entry point: the offline check, then domain selection, then the token fetch.
            handleLoginState(LoginState.START);
        }

    }

    private void handleLoginState(LoginState state) {
        // Recorded before dispatch so that, when the flow stops inside a state (for example START
        // showing the form in offline mode), the login button knows where it stopped.
        lastLoginState = state;
        switch (state) {

            case START:
                // A true result means offline mode has either opened the main screen or shown the
                // form with an error, so nothing more runs here.
                if (checkOfflineMode()) {
                    return;
                }
                // no country (domain) chosen yet: the country selection picks it and comes back
                if (Prefs.getDomain() == null && !stringsRetrieved) {
                    startActivity(new Intent(this, UPCCountrySelection.class));
                    finish();
                    return;
                }
                // START falls through to the token fetch in the same call once no offline mode or
                // domain choice is needed.
                handleLoginState(LoginState.GET_TOKEN);
                break;
            case GET_TOKEN:
                new GetTokenTask().execute();
                break;
            case RETRIEVE_STRINGS:
                // The download runs only once; when the extra says strings are present, the form
                // is shown directly.
                if (stringsRetrieved) {
                    stringsRetrieved();
                } else {
                    new RetrieveStringsTask().execute();
                }
                break;
            // Idle state: nothing runs until the user presses the login button on the form that
            // stringsRetrieved shows.
            case LOGIN_USER:
                break;
            case AUTHENTICATE_USER:
                new AuthenticateUserTask().execute();
                break;
            case ACTIVATE_USER:
                // Activation is gated per customer id on terms approval. Without approval the
                // terms screen is shown, and accepting it calls tcResult(true), which stores
                // approval and re-enters this state.
                if (Prefs.isTAndCApproved(Prefs.getCustomerId())) {
                    new ActivateUserTask().execute();
                } else {
                    handleTc();
                }
                break;
            case GET_CLRW:
                new GetClrwTask().execute();
                break;
            case UPDATE_PUSH_TOKEN:
                // No separate push-token work is done here; this state ends the online flow as a
                // success.
                handelLoginResult(LoginResult.SUCCESS);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when enterOfflineMode has taken over. Two triggers exist: no connection at
     * all, or an enabled local connection policy that the stored policy fails.
     */
    private boolean checkOfflineMode() {
        if (ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {
            return enterOfflineMode();
        } else if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
            if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                return enterOfflineMode();
            }
        }

        return false;
    }

    /**
     * Offline mode needs all of these: remember-me on, a stored username, and an activated current
     * customer. Otherwise it returns false and the online flow goes on. When it applies, it
     * returns true on both branches, so START stops.
     */
    private boolean enterOfflineMode() {
        if ((com.oblezo.android.pico.preferences.Prefs.getRememberMe())
                && (com.oblezo.android.pico.preferences.Prefs.getUsername() != null)
                && (com.oblezo.android.pico.preferences.Prefs.isActivated(
                        com.oblezo.android.pico.preferences.Prefs.getCustomerId()))) {
            final int offlineModeCounter = com.oblezo.android.pico.preferences.Prefs
                    .getOfflineModeCounter();
            int offlineModeMaxCounter = com.oblezo.android.pico.preferences.Prefs
                    .getOfflineModeMaxCounter();
            Log.d(TAG, "offlineModeCounter: " + offlineModeCounter
                    + " offlineModeMaxCounter: " + offlineModeMaxCounter);
            // Each offline start uses up one allowance. With counter 2 and max 3, the counter
            // becomes 3 and the main screen opens; on the next start 3 < 3 fails, and the form is
            // shown with the no-internet error instead.
            if (offlineModeCounter < offlineModeMaxCounter) {
                com.oblezo.android.pico.preferences.Prefs.setOfflineModeCounter(offlineModeCounter + 1);
                // Recorded so later code can tell that this session started without the server.
                LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
                startMainActivity();
                return true;
            } else {
                // return to login page
                setContentView(R.layout.upclogin);
                // lastLoginState is still START here, so pressing login reruns START, including
                // the connectivity check.
                initGui();
                ErrorHandler.handleNoInternetError(UPCLoginActivity.this);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the username field lower-cased, so "User@Host" gives "user@host". It reads
     * mUsernameET, so initGui must have run; AuthenticateUserTask and ActivateUserTask also call
     * it from doInBackground.
     */
    private String getUserName() {
        String username = mUsernameET.getText().toString().toLowerCase();
        Log.d(TAG, "Username before conversion = " + username);
        try {
            username = URLEncoder.encode(username, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "oops:", e);
            username = "";
        }
        Log.d(TAG, "Username after conversion = " + username);

        return mUsernameET.getText().toString().toLowerCase();
    }

    /**
     * One-button alert used when the login button is pressed with an empty username or password.
     */
    public void handleEmptyParametersError() {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        GUIUtils.createAlertDialog(this, getString(R.string.missing_settings_title),
                getString(R.string.missing_settings_message), dialogListener,
                getString(R.string.ok_button), null, null, getPopUpErrorIcon());
    }

    /**
     * Called once strings are ready, either freshly parsed or already present. A remembered
     * username goes straight to the silent second authentication; otherwise the flow waits at
     * LOGIN_USER for the button.
     */
    public void stringsRetrieved() {
        setContentView(R.layout.upclogin);
        initGui();
        if ((Prefs.getRememberMe()) && (Prefs.getUsername() != null)) {
            handleLoginState(LoginState.AUTHENTICATE_USER);
        } else {
            handleLoginState(LoginState.LOGIN_USER);
        }
    }

    /**
     * Sets the login layout itself and binds every form view and listener, so it must run before
     * any code that reads mUsernameET, mPasswordET or mRememberMe.
     */
    private void initGui() {
        setContentView(R.layout.upclogin);

        Button loginButton = ((Button) findViewById(R.id.upc_loginBtn));
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Clearing the customer id on each press forces AuthenticateUserTask down the
                // firstAuthenticate path with the typed password, because its second path needs a
                // non-null customer id.
                Prefs.setCustomerId(null);
                String username = getUserName(), password = mPasswordET.getText().toString();

                // Both fields must be non-empty; a field that is only whitespace still passes.
                if (!username.equals("") && !password.equals("")) {
                    // If the flow stopped at START (the offline-limit form), the press restarts
                    // the full flow; from any other state it stores the username and authenticates
                    // directly.
                    if (lastLoginState == LoginState.START) {
                        handleLoginState(LoginState.START);
                    } else {
                        Prefs.setUserName(username);
                        handleLoginState(LoginState.AUTHENTICATE_USER);
                    }

                } else {
                    handleEmptyParametersError();
                }

            }
        });

        mUsernameET = (EditText) findViewById(R.id.upc_usernameET);
        mPasswordET = (EditText) findViewById(R.id.upc_passwordET);
        // The class flag combined with the password variation makes the field mask its text.
        mPasswordET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Only a remembered user gets the stored name prefilled; otherwise the field keeps its
        // layout default.
        if (Prefs.getRememberMe()) {
            mUsernameET.setText(Prefs.getUsername());
        }
        TextView createAccountTV = ((TextView) findViewById(R.id.upc_create_account_tv));
        SpannableString createAccountContent = new SpannableString(getString(R.string.upc_create_account));
        // A string resource decides whether both link texts are underlined.
        if (PicoUtils.getStringBoolean(R.string.underline_login_links)) {
            createAccountContent.setSpan(new UnderlineSpan(), 0, createAccountContent.length(), 0);
        }
        createAccountTV.setText(createAccountContent);

        mRememberMe = (ACSwitch) findViewById(R.id.upc_remember_me_switch);
        // The switch is checked before its listener is attached, so this default does not write
        // Prefs; later setChecked calls (returnToLoginScreen, the dialogs) do fire the listener.
        mRememberMe.setChecked(true);
        mRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                com.oblezo.android.pico.preferences.Prefs.setRememberMe(isChecked);
            }
        });
        // INVISIBLE keeps the layout space, and the switch stays checked, so startMainActivity
        // still stores remember-me as true when it is hidden.
        if (PicoUtils.getStringBoolean(R.string.use_remember_me_in_login)) {
            mRememberMe.setVisibility(View.VISIBLE);
        } else {
            mRememberMe.setVisibility(View.INVISIBLE);
        }

        TextView forgotPassTV = ((TextView) findViewById(R.id.upc_forgot_password_tv));
        SpannableString forgotPassContent = new SpannableString(getString(R.string.upc_forgot_password));

        if (PicoUtils.getStringBoolean(R.string.underline_login_links)) {
            forgotPassContent.setSpan(new UnderlineSpan(), 0, forgotPassContent.length(), 0);
        }
        forgotPassTV.setText(forgotPassContent);
        // Read once and captured by the click listener; the literal resource value "NULL" hides
        // the whole row below.
        final String forgotPassUrl = getString(R.string.url_forgot_password);
        LinearLayout forgotPassLL = (LinearLayout) findViewById(R.id.upc_forgotPasswordLL);
        forgotPassLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPassUrl));
                UPCLoginActivity.this.startActivity(i);
            }
        });
        if (forgotPassUrl.equals("NULL")) {
            forgotPassLL.setVisibility(View.GONE);
        }

        // Same scheme as the forgot-password link: a browser intent for the resource URL, with the
        // row hidden when the resource is "NULL".
        final String createAccountUrl = getString(R.string.url_create_account);
        LinearLayout createUpcAccountLL = (LinearLayout) findViewById(R.id.upc_createUpcAccountLL);
        createUpcAccountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
                UPCLoginActivity.this.startActivity(i);
            }
        });

        if (createAccountUrl.equals("NULL")) {
            createUpcAccountLL.setVisibility(View.GONE);
        }

    }

    /**
     * mRememberMe is null when offline mode runs from START before initGui. In that case the
     * remember-me and username preferences are left as they are, and only the app state and tab
     * start apply.
     */
    private void startMainActivity() {
        if (mRememberMe != null) {
            com.oblezo.android.pico.preferences.Prefs.setRememberMe(mRememberMe.isChecked());
            if (mRememberMe.isChecked())
                com.oblezo.android.pico.preferences.Prefs.setUserName(getUserName());
        }
        // The app state is set to ACTIVE before the tab screen starts; this activity then
        // finishes, so back does not return to the login flow.
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        PicoStartTab.startTabWithBundle(null, null);
        finish();
    }

    /**
     * One-button alert for the RELOGIN result.
     */
    public void handleReloginError() {
        // just display the re relogin message
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        GUIUtils.createAlertDialog(this, getString(R.string.re_login_title),
                getString(R.string.re_login_message), dialogListener, getString(R.string.ok_button),
                null, null, getPopUpErrorIcon());
    }

    /**
     * One-button alert for the ACCOUNT_LOCKED result.
     */
    public void handleAccountBlockedError() {
        // just display the account blocked message
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        GUIUtils.createAlertDialog(UPCLoginActivity.this,
                getString(R.string.account_blocked_error_title), getString(R.string.account_blocked_error_message), dialogListener,
                getString(R.string.ok_button), null, null,
                getPopUpErrorIcon());
    }

    /**
     * Clears activation for the current customer before showing the dialog, so the next successful
     * authentication leads to ACTIVATE_USER again. The help button opens the embedded
     * connection-error help page.
     */
    public void handleUserIsLocked() {
        Prefs.setActivated(Prefs.getCustomerId(), false);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.cancel();
                }
                Intent intent = new Intent(UPCLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                intent.putExtra("Embedded-Type",
                        UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
                startActivity(intent);
            }
        };
        GUIUtils.createAlertDialog(UPCLoginActivity.this,
                getString(R.string.connection_error_title),
                getString(R.string.connection_error_message), okListener,
                getString(R.string.upc_login_help), cancelListener,
                getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
    }

    /**
     * Two-button dialog for a disabled or locked service. Only the listener paired with the
     * activate label changes state; the other listener just closes the dialog.
     */
    public void handleServiceDisabled() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The Prefs customer id may be null here, because AuthenticateUserTask clears it
                // and restores it only from a non-null reply; so the snapshot in lastCustomerId is
                // deactivated as well.
                Prefs.setActivated(Prefs.getCustomerId(), false);
                if (dialog != null) {
                    Prefs.setActivated(lastCustomerId, false);
                    Prefs.setRememberMe(true);
                    // Forces remember-me on and syncs the switch; setChecked fires its listener,
                    // which writes the same value to Prefs again.
                    mRememberMe.setChecked(Prefs.getRememberMe());
                    dialog.cancel();
                }
            }
        };
        GUIUtils.createAlertDialog(UPCLoginActivity.this,
                getString(R.string.upc_service_disactivated_title),
                getString(R.string.upc_service_disactivated_msg),
                cancelListener, getString(R.string.tc_non_sip_migration_button_close),
                okListener, getString(R.string.delete_device_activate),
                getPopUpErrorIcon());
    }

    /**
     * Shown for ACCESS_DENIED or AUTHORIZATON_REQUIRED when the previous customer was not both
     * activated and remembered.
     */
    public void handleWrongCredentialsError() {
        // just display the wrong credentials message
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        GUIUtils.createAlertDialog(this, getString(R.string.wrong_credentials_title),
                getString(R.string.wrong_credentials_message), dialogListener,
                getString(R.string.ok_button), null, null, getPopUpErrorIcon());
    }

    // show different message for wrong password after login
    public void handleWrongPasswordError() {
        // just display the password changed message
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        GUIUtils.createAlertDialog(this,
                getString(R.string.password_changed_title),
                getString(R.string.password_changed_message), dialogListener,
                getString(R.string.ok_button), null, null, getPopUpErrorIcon());
    }

    /**
     * Passes the enum itself as a Serializable extra under LOGIN_RESULT and does not wait for a
     * result.
     */
    public void callUPCDialogActivity(LoginResult state) {
        startActivity(new Intent(this, UPCDialogActivity.class).putExtra(LOGIN_RESULT, state));
    }

    public void handleTc() {
        handleTcScreen();
    }

    /**
     * Started for UPDATE_RESULT with NO_BACK_BTN set; onActivityResult handles the user's choice.
     */
    public void handleVersionUpdate(LoginResult state) {
        Intent intent = new Intent(this, UPCDialogActivity.class);
        intent.putExtra(LOGIN_RESULT, state);
        intent.putExtra("NO_BACK_BTN", true);
        startActivityForResult(intent, UPDATE_RESULT);
    }

    public void handleNonCriticalUpdateVersion() {

        // Turning off the display flag keeps checkVersionUpdate from prompting again for the same
        // update message, unless the update is critical. The flow then carries on with activation.
        DialogInterface.OnClickListener noThanksListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Prefs.setDisplayUpdateVersionMsg(false);
                handleLoginState(LoginState.ACTIVATE_USER);
            }
        };

        DialogInterface.OnClickListener upgradeListener = new DialogInterface.OnClickListener() {
            // Opens the link stored by checkVersionUpdate and closes the app, so login does not
            // continue.
            public void onClick(DialogInterface dialog, int id) {
                String updateVersionLink = UpdateManager.getInstance().getUpdateVersionLink();
                Intent launchBrowser = new Intent(
                        "android.intent.action.VIEW", Uri.parse(updateVersionLink));
                startActivity(launchBrowser);
                LogoutManager.closeApplication(true);
            }
        };

        String title = getString(R.string.unsupported_version_title);
        String msg = getString(R.string.unsupported_version_message);
        String btn_negative = getString(R.string.unsupported_version_no_thanks);

        GUIUtils.createAlertDialog(this, title, msg, upgradeListener, getString(R.string.unsupported_version_upgrade),
                noThanksListener, btn_negative, getPopUpErrorIcon());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult " + requestCode);
        switch (requestCode) {
            // Missing data or a refusal closes the app; acceptance stores approval for the current
            // customer and retries activation.
            case TC_RESULT:
                // if user didn't choose tc end application
                if (data == null) {
                    LogoutManager.closeApplication(true);
                } else {
                    // first check if user accepted tc
                    if (data.getBooleanExtra("accepted", false)) {

                        Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
                        handleLoginState(LoginState.ACTIVATE_USER);
                    } else {
                        LogoutManager.closeApplication(true);
                    }
                }
                break;
            case UPDATE_RESULT:
                // no result data: nothing to do
                if (data == null) {
                } else {
                    if (data.getBooleanExtra("accepted", false)) {
                        String url = PicoUtils.getAppMarketURL();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        // The username is saved before closeApplication and written back
                        // afterwards, so it is unchanged after this branch whatever
                        // closeApplication does to Prefs.
                        String username = Prefs.getUsername();
                        // log out when user click option update
                        LogoutManager.closeApplication(true);
                        com.oblezo.android.pico.preferences.Prefs.setUserName(username);
                    } else {
                        // Declining the update opens the embedded help page for unsupported
                        // versions.
                        Intent intent = new Intent(this, UPCEmbeddedBrowserActivity.class);
                        intent.putExtra("Embedded-Type",
                                UPCEmbeddedBrowserActivity.EmbeddedType.HELP_UNSUPPORTED_VERSION.toString());
                        startActivity(intent);
                    }

                }
                break;
        }
    }

    /**
     * Maps a raw server code to a dialog. Callers pass 0 when no code is known, and findValue maps
     * 0 or any unlisted code to OTHER, which reaches the default branch. For example, 14
     * (SERVICE_LOCKED) shows the service-disabled dialog, and 15 (DEVICE_LOCKED) shows the
     * user-locked dialog.
     */
    private void handelLoginCMSResult(int failureReason) {
        switch (LoginCMSResult.findValue(failureReason)) {
            case ACCESS_DENIED:
                // The choice depends on the previous customer: activated and remembered gives the
                // password-changed message, anything else gives the wrong-credentials message.
                if ((Prefs.isActivated(lastCustomerId)) && (Prefs.getRememberMe())) {
                    handleWrongPasswordError();
                } else {
                    handleWrongCredentialsError();
                }
                break;
            case EMPTY_REQUIRED_SIP_PARAMETERS:
                handelLoginResult(LoginResult.TC_NO_MIGRATION);
                break;
            case NOT_VOICE_CUSTOMER:
                handelLoginResult(LoginResult.NO_TELEPHONY);
                break;
            case TOO_MANY_ACTIVE_DEVICES:
                handelLoginResult(LoginResult.MAX_NR_OF_CLIENTS_REACHED);
                break;
            case SERVICE_IS_DISABLED:
                handelLoginResult(LoginResult.SERVICE_IS_DISABLED);
                break;
            case ACCOUNT_LOCKED:
                handelLoginResult(LoginResult.ACCOUNT_LOCKED);
                break;
            case USER_IS_LOCKED:
                handelLoginResult(LoginResult.USER_IS_LOCKED);
                break;
            case USER_DOES_NOT_EXIST:
                handelLoginResult(LoginResult.USER_DOES_NOT_EXIST);
                break;
            case SERVICE_LOCKED:
                handelLoginResult(LoginResult.SERVICE_IS_DISABLED);
                break;
            case DEVICE_LOCKED:
                handelLoginResult(LoginResult.USER_IS_LOCKED);
                break;
            case AUTHORIZATON_REQUIRED:
                // Deactivates the current customer first, so a later successful login goes through
                // activation again; then the same dialog choice as ACCESS_DENIED applies.
                Prefs.setActivated(Prefs.getCustomerId(), false);
                if ((Prefs.isActivated(lastCustomerId)) && (Prefs.getRememberMe())) {
                    handleWrongPasswordError();
                } else {
                    handleWrongCredentialsError();
                }
                break;
            default:
                // The no-internet handler's result decides the dialog: when it returns false, the
                // generic connection error is shown instead.
                if (!ErrorHandler.handleNoInternetError(UPCLoginActivity.this)) {
                    ErrorHandler.handleConnectionError(UPCLoginActivity.this);
                }
                break;
        }
    }

    /**
     * Dispatches a LoginResult to its handler. Values with no case here (SERVICE_LOCKED,
     * DEVICE_LOCKED, DEVICE_DELETED, SERVICE_DEACTIVATED) reach the default and do nothing.
     */
    private void handelLoginResult(LoginResult state) {

        switch (state) {
            case NO_INTERNET:
                ErrorHandler.handleNoInternetError(this);
                break;
            case CONNECTION_ERROR:
                ErrorHandler.handleConnectionError(this);
                break;
            case MAX_NR_OF_CLIENTS_REACHED:
                callUPCDialogActivity(state);
                break;
            case TC_NO_MIGRATION:
                callUPCDialogActivity(state);
                break;
            case UNSUPPORTED_VERSION:
                callUPCDialogActivity(state);
                break;
            case UPDATE_VERSION:
                handleNonCriticalUpdateVersion();
                break;
            case CRITICAL_UPDATE_VERSION:
                handleVersionUpdate(state);
                break;
            case SUCCESS:
                // SUCCESS is the only result here that opens the main screen.
                startMainActivity();
                break;
            case NO_TELEPHONY:
                callUPCDialogActivity(state);
                break;
            case ACCOUNT_LOCKED:
                handleAccountBlockedError();
                break;
            case USER_DOES_NOT_EXIST:
                handleUserDoesNotExist();
                break;
            case USER_IS_LOCKED:
                handleUserIsLocked();
                break;
            case SERVICE_IS_DISABLED:
                handleServiceDisabled();
                break;
            case RELOGIN:
                handleReloginError();
                break;
            case WRONG_CREDENTIALS:
                handleWrongCredentialsError();
                break;
            case TC:
                handleTc();
                break;
            default:
                break;
        }
    }

    /**
     * Close cancels and finishes this activity. Activate clears activation for both the current id
     * and lastCustomerId and turns on remember-me, then leaves the form up for another login.
     */
    private void handleUserDoesNotExist() {
        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                UPCLoginActivity.this.finish();
            }
        };

        DialogInterface.OnClickListener activateListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Prefs.setActivated(Prefs.getCustomerId(), false);
                if (dialog != null) {
                    Prefs.setActivated(lastCustomerId, false);
                    Prefs.setRememberMe(true);
                    mRememberMe.setChecked(Prefs.getRememberMe());
                    dialog.cancel();
                }
            }
        };
        GUIUtils.createAlertDialog(UPCLoginActivity.this,
                getString(R.string.device_deleted_title),
                getString(R.string.device_deleted_message), closeListener,
                getString(R.string.delete_device_close), activateListener,
                getString(R.string.delete_device_activate),
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * Returns null when no prompt is due; login then continues. A prompt needs an available update
     * and a non-empty link, plus at least one of these: a new update message id, the display flag
     * still on, or a critical update. Example: with stored id "A", the server sending "A", the
     * flag off and no critical update, it returns null. With the server sending "B", it stores
     * "B", turns the flag on and returns UPDATE_VERSION.
     */
    private LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
        boolean isCriticalUpdate = clrw.isCu();
        boolean isUpdateAvailable = clrw.isUa();
        String updateLink = clrw.getUl();
        String lastUpdateVersionMsg = clrw.getUvfi();
        LoginResult loginResult = null;
        if (isUpdateAvailable) {
            if ((!com.oblezo.android.pico.preferences.Prefs.getLastUpdateVersionMsg().equals(
                    lastUpdateVersionMsg))
                    || com.oblezo.android.pico.preferences.Prefs.getDisplayUpdateVersionMsg()
                    || isCriticalUpdate) {
                if ((updateLink != null) && (!updateLink.equals(""))) {
                    // The flag stays on until the user picks "no thanks", so a non-critical prompt
                    // repeats on every login until then.
                    com.oblezo.android.pico.preferences.Prefs.setDisplayUpdateVersionMsg(true);
                    com.oblezo.android.pico.preferences.Prefs
                            .setLastUpdateVersionMsg(lastUpdateVersionMsg);
                    UpdateManager.getInstance().setUpdateVersionLink(updateLink);
                    if (isCriticalUpdate) {
                        loginResult = LoginResult.CRITICAL_UPDATE_VERSION;
                    } else {
                        loginResult = LoginResult.UPDATE_VERSION;
                    }
                }
            }
        }

        return loginResult;
    }

    /**
     * Back closes the whole app from any stage of login; returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogoutManager.closeApplication(true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Replaces the current layout with the web dialog showing the terms summary URL. The buttons
     * are cancel (back to the form), accept (store approval and activate) and full terms (embedded
     * browser).
     */
    public void handleTcScreen() {
        String url = getString(R.string.url_summery_tc);
        String cancel = getString(R.string.upc_login_cancel);
        String accept = getString(R.string.upc_login_accept);
        String fullTC = getString(R.string.upc_login_fulltc);
        start(null, url, cancel, new View.OnClickListener() {
            public void onClick(View v) {
                tcResult(false);
            }
        }, accept, new View.OnClickListener() {
            public void onClick(View v) {
                tcResult(true);
            }
        }, fullTC, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(UPCLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                intent.putExtra("Embedded-Type",
                        UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
                startActivity(intent);
            }
        }, true);

    }

    /**
     * On refusal, returnToLoginScreen brings back the form with the typed password, so the user
     * can log in again without retyping it.
     */
    private void tcResult(boolean accepted) {

        if (accepted) {
            Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
            handleLoginState(LoginState.ACTIVATE_USER);
        } else {
            returnToLoginScreen();
        }

    }

    /**
     * Set when the terms page has loaded; the progress dialog's cancel listener uses it to tell a
     * user cancel before loading from a normal close. It is never reset, so after one load, later
     * cancels show no error.
     */
    boolean webpageConnected = false;

    /**
     * Fills the web dialog layout. With loadAsUrl, content is loaded as a URL in the web view
     * under a progress dialog; otherwise it is shown as plain text. A button whose text is null
     * keeps its layout defaults and gets no listener.
     */
    public void start(String title, String content,
                      String firstButtonText,
                      View.OnClickListener firstButtonListener,
                      String secondButtonText,
                      View.OnClickListener secondButtonListener, String thirdButtonText,
                      View.OnClickListener thirdButtonListener,
                      boolean loadAsUrl) {

        setContentView(R.layout.upcwebdialog);

        // A null title hides the title row; setTitle and the title view still receive null.
        if (title == null) {
            findViewById(R.id.linearLayout_title).setVisibility(View.GONE);
        }
        setTitle(title);
        TextView titleTV = (TextView) findViewById(R.id.upcdialog_title);
        final WebView webView = (WebView) findViewById(R.id.upcdialog_webView);
        TextView messageTV = (TextView) findViewById(R.id.upcdialog_message);

        if (loadAsUrl) {
            webView.loadUrl(content);
            final ProgressDialogExtended progressDialog = new ProgressDialogExtended(UPCLoginActivity.this);
            progressDialog.setMessage(getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getString(R.string.progress_dialog_connection_title));
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back while loading cancels the dialog, which runs onCancel first and shows
                    // the generic error if the page had not finished, and then finishes this
                    // activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        progressDialog.cancel();
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Code 0 maps to OTHER, so a cancel before the page finishes shows the
                    // no-internet or connection-error dialog.
                    if (!webpageConnected) {
                        handelLoginCMSResult(0);
                    }
                }
            });
            progressDialog.show();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The flag must be set before cancel, because cancel triggers onCancel, which
                    // would otherwise report a connection error after a successful load.
                    webpageConnected = true;
                    progressDialog.cancel();
                    webView.stopLoading();
                }
            });
            webView.setVisibility(View.VISIBLE);
            messageTV.setVisibility(View.GONE);

        } else {
            messageTV.setText(content);
            messageTV.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        titleTV.setText(title);

        Button firstBtn = (Button) findViewById(R.id.upcdialog_btn1);
        if (firstButtonText != null) {
            firstBtn.setText(firstButtonText);
            if (firstButtonListener != null) {
                firstBtn.setOnClickListener(firstButtonListener);
            }
        }

        Button secondBtn = (Button) findViewById(R.id.upcdialog_btn2);
        if (secondButtonText != null) {
            secondBtn.setText(secondButtonText);
            if (secondButtonListener != null) {
                secondBtn.setOnClickListener(secondButtonListener);
            }
        }

        Button thirdBtn = (Button) findViewById(R.id.upcdialog_btn3);
        if (thirdButtonText != null) {
            // Only the third button is made visible here, so it stays at its layout visibility
            // unless it has a label; the first two depend on the layout alone.
            thirdBtn.setVisibility(View.VISIBLE);
            thirdBtn.setText(thirdButtonText);
            if (thirdButtonListener != null) {
                thirdBtn.setOnClickListener(thirdButtonListener);
            }
        }

        LinearLayout separatorLayout = (LinearLayout) findViewById(R.id.upcdialog_btn_separator);
        // The separator is shown only when both the first and second buttons have text.
        if ((firstButtonText != null) && (secondButtonText != null)) {
            separatorLayout.setVisibility(View.VISIBLE);
        } else {
            separatorLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The password Editable is read before initGui rebinds mPasswordET to the freshly inflated,
     * empty field, and is then put back. The username and switch state come back from Prefs
     * instead.
     */
    private void returnToLoginScreen() {
        Editable password = mPasswordET.getText();
        setContentView(R.layout.upclogin);
        initGui();
        mUsernameET.setText(Prefs.getUsername());
        mPasswordET.setText(password);
        mRememberMe.setChecked(Prefs.getRememberMe());
    }

    /**
     * Downloads the language resource for the chosen domain, sending the current language id, the
     * platform "Android", the current resource version and the XML file name. Any failure reports
     * code 0 (generic error); success moves on to the login form.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ClientLanguageResourceResultWrapper clrrw;
        private ProgressDialog pd;

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (pd != null) {
                try {
                    // Any exception from cancel is ignored, so result handling still runs.
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            // A null reply and each listed failure reason all become code 0, so the user sees the
            // generic no-internet or connection dialog.
            if (clrrw == null) {
                handelLoginCMSResult(0);
            } else {
                if (!clrrw.isOperationResult()) {
                    if (clrrw.getFailureReason() == null) {
                        handelLoginCMSResult(0);
                    } else {
                        switch (clrrw.getFailureReason()) {
                            case NOT_FOUND:
                                handelLoginCMSResult(0);
                                break;
                            case RECONDITION_FAILED:
                                handelLoginCMSResult(0);
                                break;
                            case INTERNAL_SERVER_ERROR:
                                // internal service error
                                handelLoginCMSResult(0);
                                break;

                        }

                    }
                } else {
                    // A new file is parsed only when the reply succeeds with failure reason NONE;
                    // any other successful reply keeps the current strings. In both cases the form
                    // is shown next.
                    if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                        XmlParser parser = new XmlParser();
                        Log.d(TAG, "New language file from server, language: "
                                + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                        parser.parse(clrrw.getLanguageCode());
                    }
                    stringsRetrieved();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(UPCLoginActivity.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            clrrw = CmsWrapper.getClientLanguageResource(Prefs.getDomain(),
                    ResourceManager.getInstance().getLanguageID(), "Android",
                    String.valueOf(ResourceManager.getInstance().getVersion()),
                    XmlParser.xmlfileName);
            return null;
        }

    }

    /**
     * Fetches the service token in the background; the result is only a boolean, so a failure
     * carries no server code.
     */
    private class GetTokenTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        private boolean success = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            if (!success) {
                // The form is set up before the error dialog, so it is there once the dialog
                // closes; lastLoginState stays GET_TOKEN, so pressing login then authenticates
                // directly.
                setContentView(R.layout.upclogin);
                initGui();
                handelLoginCMSResult(0);
            } else {
                // In direct UUID mode the string download and authentication are skipped and the
                // combined login runs next.
                if (directUUIDMode) {
                    handleLoginState(LoginState.GET_CLRW);
                } else {
                    handleLoginState(LoginState.RETRIEVE_STRINGS);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(UPCLoginActivity.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            success = LoginManager.performGetToken();
            return null;
        }
    }

    /**
     * Authenticates either silently with the remembered username or with the typed username and
     * password. On success it stores the returned customer id and continues with GET_CLRW, or with
     * ACTIVATE_USER when no activated UUID is known for that customer.
     */
    private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        BAuthenticateResultWrapper arw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            // No reply: the code is taken from the last CMS error. If any link in that chain
            // throws, the code stays 0, which maps to OTHER.
            if (arw == null) {
                int code = 0;
                try {
                    code = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                handelLoginCMSResult(code);
            } else {
                // Stored from any non-null reply, failed ones included, so the later activation
                // and error handlers see this customer.
                Prefs.setCustomerId(arw.getCustomerId().toString());
                if (arw.isOperationResult()) {
                    // A stored UUID for an activated customer is reused as the service UUID, which
                    // skips activation.
                    if ((Prefs.isActivated(arw.getCustomerId().toString()))
                            && (Prefs.getUUID(arw.getCustomerId().toString()) != null)) {
                        Prefs.setSPUuid(Prefs.getUUID(arw.getCustomerId().toString()));
                        handleLoginState(LoginState.GET_CLRW);
                    } else {
                        handleLoginState(LoginState.ACTIVATE_USER);
                    }
                } else {
                    // A password change on the server needs a fresh activation: activation is
                    // cleared and the flow re-enters ACTIVATE_USER, which also checks terms
                    // approval.
                    if (arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
                        Prefs.setActivated(arw.getCustomerId().toString(), false);
                        handleLoginState(LoginState.ACTIVATE_USER);
                        return;
                    }
                    int code = 0;
                    try {
                        code = arw.getFailureReason().getCode();
                    } catch (Exception e) {
                    }
                    handelLoginCMSResult(code);
                }
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(UPCLoginActivity.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Snapshot taken before the id is cleared below, so error handling can still refer to
            // the customer from the previous session.
            lastCustomerId = Prefs.getCustomerId();
            // The silent path needs remember-me and a customer id from earlier. Because the login
            // button clears the id, a button press always takes the password path.
            if ((Prefs.getRememberMe()) && (Prefs.getCustomerId() != null)) {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
            } else {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.firstAuthenticate(getUserName(), mPasswordET.getText().toString(),
                        Prefs.getDomain());
            }
            return null;
        }

    }

    /**
     * Activates this device for the current customer with the typed credentials. Success stores
     * activation and the returned UUID, both per customer and as the service UUID, and then moves
     * to the combined login.
     */
    private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        BActivateResultWrapperV2 arw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            if (arw == null) {
                // The form is restored first so the error dialog appears over it; the code lookup
                // follows the same 0 fallback as authentication.
                returnToLoginScreen();
                int code = 0;
                try {
                    code = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                handelLoginCMSResult(code);
            } else {
                if (arw.isOperationResult()) {
                    Prefs.setActivated(Prefs.getCustomerId(), true);
                    Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
                    Prefs.setSPUuid(arw.getUniqueUserIdentifier());
                    handleLoginState(LoginState.GET_CLRW);
                } else {
                    // A failed reply with a body returns to the form without showing an error
                    // dialog.
                    returnToLoginScreen();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(UPCLoginActivity.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            arw = CmsWrapper.activateV2(getUserName(), mPasswordET.getText().toString(),
                    Prefs.getDomain(), Prefs.getCustomerId());
            return null;
        }
    }

    /**
     * Runs the combined login with the stored service UUID, keeps the reply for offline mode and
     * hands it to LoginManager. Afterwards it either prompts for an app update or finishes the
     * flow.
     */
    private class GetClrwTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        BCombinedLoginResultWrapper clrw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            // A null reply sends the user back to the form with an error dialog built from the
            // last CMS error, as in the other tasks.
            if (clrw == null) {
                returnToLoginScreen();
                int code = 0;
                try {
                    code = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                handelLoginCMSResult(code);
            } else {
                LoginResult loginResult = checkVersionUpdate(clrw);
                // An update prompt closes the session: the push registration state is removed, the
                // app state is set to CLOSED, the form is restored, and the update dialog or
                // screen is shown.
                if (loginResult != null) {
                    NotificationUtils.getInstance().removeRegisterState();
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                    returnToLoginScreen();
                    handelLoginResult(loginResult);
                } else {
                    // No update prompt is due, so the flow moves on to UPDATE_PUSH_TOKEN, which
                    // opens the main screen.
                    handleLoginState(LoginState.UPDATE_PUSH_TOKEN);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(UPCLoginActivity.this);
            pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The UUID must be set on CmsWrapper before combinedLogin, which runs under that
            // identity.
            CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
            clrw = CmsWrapper.combinedLogin();
            OfflineMode offlineMode = new OfflineMode(null);
            // The reply is saved before it is checked, so the value handed to OfflineMode and
            // LoginManager may be null.
            offlineMode.saveClrw(clrw);
            LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
            LoginManager.setClrw(clrw);

            return null;
        }
    }

    private enum LoginState {
        START,
        GET_TOKEN,
        RETRIEVE_STRINGS,
        /**
         * Idle state set while the form waits for the login button.
         */
        LOGIN_USER,
        AUTHENTICATE_USER,
        ACTIVATE_USER,
        GET_CLRW,
        UPDATE_PUSH_TOKEN
    }

    /**
     * Outcomes routed by handelLoginResult; their names also travel between screens under the
     * LOGIN_RESULT extra.
     */
    public enum LoginResult {
        TC_NO_MIGRATION,
        WRONG_CREDENTIALS,
        NO_TELEPHONY,
        CONNECTION_ERROR,
        NO_INTERNET,
        MAX_NR_OF_CLIENTS_REACHED,
        UNSUPPORTED_VERSION,
        UPDATE_VERSION,
        CRITICAL_UPDATE_VERSION,
        RELOGIN,
        TC,
        SUCCESS,
        ACCOUNT_LOCKED,
        SERVICE_IS_DISABLED,
        USER_IS_LOCKED,
        USER_DOES_NOT_EXIST,
        SERVICE_LOCKED,
        DEVICE_LOCKED,
        DEVICE_DELETED,
        SERVICE_DEACTIVATED,
    }

    //Login cms result codes
    public enum LoginCMSResult {
        /**
         * OTHER is the fallback: tasks pass 0 when no server code is available, and findValue
         * returns OTHER for any unmatched code.
         */
        OTHER(0),
        EMPTY_REQUIRED_SIP_PARAMETERS(22),
        NOT_VOICE_CUSTOMER(23),
        TOO_MANY_ACTIVE_DEVICES(28),
        ACCESS_DENIED(400),
        AUTHORIZATON_REQUIRED(401),
        ACCOUNT_LOCKED(403),
        USER_DOES_NOT_EXIST(404),
        SERVICE_IS_DISABLED(29),
        USER_IS_LOCKED(423),
        SERVICE_LOCKED(14),
        DEVICE_LOCKED(15);

        LoginCMSResult(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants, returning the one whose code matches. All codes are
         * distinct, so at most one can match: 423 gives USER_IS_LOCKED, and 500 gives OTHER.
         */
        public static LoginCMSResult findValue(int value) {
            for (LoginCMSResult value2 : LoginCMSResult.values()) {
                if (value2.getValue() == value) {
                    return value2;
                }
            }
            return OTHER;
        }
    }

}
