/*
 * Runs the login as a chain of asynchronous LoginHandler phases, each reporting back through one
 * LoginGuiListener method here. The screen starts on the splash layout with a progress dialog. It
 * switches to the credentials form only when a user must type in or a failure needs it. Every step
 * that starts a phase shows the progress dialog, and each failure path hides it before showing a
 * message. Nothing here acts on success of the token, authenticate or activate phases; only a
 * successful onGetClrwResult opens the main tabs.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Login screen of the generic client: it shows a splash while LoginHandler gets the token and the
 * language strings, then asks for the user name and password, and goes through authenticate,
 * activate (after the terms are accepted) and the client login to the main tabs.
 */
public class GenericLoginActivity extends BaseLoginActivity implements LoginGuiListener {

    private static final String TAG = "GenericLoginActivity";

    private EditText userNameEt;
    private EditText passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Off only while the splash layout is set, as in the launcher.
        showTitleBar = false;
        setContentView(R.layout.splash);
        showTitleBar = true;
        // Stays up through the first phases until a result or the form replaces it.
        showProgressDialog();

        // The listener is set before the first phase runs, so no result is missed.
        LoginHandler.getInstance().setPhoneListener(this);
        LoginHandler.getInstance().runGetToken();
    }

    private void showLoginScreen() {
        hideProgressDialog();
        // The form replaces the splash; userNameEt and passwordEt are null until this runs, which
        // onLoginFailed relies on.
        setContentView(R.layout.generic_login);
        userNameEt = (EditText) findViewById(R.id.generic_login_username_et);
        passwordEt = (EditText) findViewById(R.id.generic_login_password_et);
        if (Prefs.getUsername() != null) {
            userNameEt.setText(Prefs.getUsername());
        }
        Button loginButton = (Button) findViewById(R.id.generic_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed but the password is not, so spaces in a password count.
                String userName = userNameEt.getText().toString().trim();
                String password = passwordEt.getText().toString();
                // Empty input gets the wrong-credentials message without any request being made.
                if (userName.equals("") || password.equals("")) {
                    handleWrongCredentialsError();
                    return;
                }
                // The credentials go into LoginHandler before the phase starts, since
                // runAuthenticateUser takes no arguments.
                LoginHandler.getInstance().setUserName(userName);
                LoginHandler.getInstance().setPassword(password);
                showProgressDialog();
                LoginHandler.getInstance().runAuthenticateUser();
            }
        });
    }

    @Override
    public void onGetTokenResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "LoginPhase onGetTokenResult state: " + resultState);
        // Only failure is handled; on success the dialog stays up for the next phase.
        if (resultState == ResultState.FAILURE) {
            hideProgressDialog();
            ErrorHandler.handleFirstLoginConnectionError(this);
        }
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + resultState);
        // A failure here shows the same first-login connection error as a token failure.
        if (resultState == ResultState.FAILURE) {
            hideProgressDialog();
            ErrorHandler.handleFirstLoginConnectionError(this);
            return;
        }
        // A remembered user is authenticated by LoginHandler itself; anyone else types in.
        if (!(Prefs.getRememberMe() && Prefs.getUsername() != null)) {
            // Remember-me set with no stored name still shows the form.
            showLoginScreen();
        }
    }

    @Override
    public void onAuthenticateResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "LoginPhase onAuthenticateResult state: " + resultState + " code: " + errorCode);
        if (resultState == ResultState.FAILURE) {
            // If the splash is still showing, the failure brings the form up, as when LoginHandler
            // authenticated a remembered user by itself.
            onLoginFailed();
        }
    }

    @Override
    public void onActivateResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "LoginPhase onActivateResult state: " + resultState + " code: " + errorCode);
        if (resultState == ResultState.FAILURE) {
            onLoginFailed();
        }
    }

    @Override
    public void openTCScreen() {
        // The dialog is hidden while the terms are read; accepting shows it again.
        hideProgressDialog();
        startTC(null, getString(R.string.url_summery_tc),
                getString(R.string.upc_login_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogoutManager.closeApplication(true);
                    }
                },
                getString(R.string.upc_login_accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Approval is recorded for the current customer id before activation
                        // starts.
                        Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
                        showProgressDialog();
                        LoginHandler.getInstance().runActivateUser();
                    }
                },
                null, null, new CancleProgressDialog() {
                    @Override
                    public void onCancle() {
                        LogoutManager.closeApplication(true);
                    }
                }, true, null, false);
    }

    @Override
    public void onGetClrwResult(ResultState resultState, int errorCode, UPCLoginActivity.LoginResult loginResult) {
        Log.d(TAG, "LoginPhase onGetClrwResult state: " + resultState);
        if (resultState == ResultState.SUCCESS) {
            startMainActivity();
            return;
        }
        hideProgressDialog();
        // An outdated version gets its own message. Any other failure tries the no-internet check,
        // and the general connection error shows only when handleNoInternetError returns false.
        if (loginResult == UPCLoginActivity.LoginResult.UPDATE_VERSION
                || loginResult == UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION) {
            showMessage(getString(R.string.unsupported_version_title), getString(R.string.unsupported_version_message));
        } else if (!ErrorHandler.handleNoInternetError(this)) {
            ErrorHandler.handleConnectionError(this);
        }
    }

    /**
     * Back on the login screen with the wrong credentials message.
     */
    private void onLoginFailed() {
        // A null field means the form was never shown, so the form is shown first and the message
        // appears over it.
        if (userNameEt == null) {
            showLoginScreen();
        }
        hideProgressDialog();
        handleWrongCredentialsError();
    }

    private void handleWrongCredentialsError() {
        showMessage(getString(R.string.wrong_credentials_title), getString(R.string.wrong_credentials_message));
    }

    private void showMessage(String title, String message) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK only dismisses the dialog; the user stays on the current screen to retry.
                dialog.cancel();
            }
        };
        GUIUtils.createAlertDialog(this, title, message, dialogListener,
                getString(R.string.ok_button), null, null, getPopUpErrorIcon());
    }

    /**
     * The user stays remembered, the app state becomes ACTIVE and the main tabs open; this screen
     * closes so Back does not return to it.
     */
    private void startMainActivity() {
        hideProgressDialog();
        Prefs.setRememberMe(true);
        // Only a known name is stored, so a null never overwrites the remembered one.
        if (LoginHandler.getInstance().getUserName() != null) {
            Prefs.setUserName(LoginHandler.getInstance().getUserName());
        }
        // Set before the tabs open; SplashActivity reads this state to skip the login on the next
        // launch.
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        PicoStartTab.startTabWithBundle(null, null);
        finish();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back on the login closes the whole application.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            LogoutManager.closeApplication(true);
            // Consumed, so the default Back handling does not also run.
            return true;
        }
        return super.onKeyDown(keycode, e);
    }
}
