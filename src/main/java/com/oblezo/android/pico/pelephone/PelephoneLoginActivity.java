/*
 * Runs the CMMS sign-in flow as a chain of asynchronous steps. Each screen or step starts a
 * request on the PaltelLoginHandler or PelephoneLoginHandler singleton, and the matching
 * on...Result callback picks the next screen; this works because onCreate registers this activity
 * as the listener of both handlers. A new user moves from the welcome screen through number
 * validation, a code sent by SMS or IVR (or a web portal redirect), signup, the popup text check
 * and login. A user whose CMMS_LOGGED_IN preference is set goes straight to login. After login,
 * inFlow checks the VoIP policy and the client status, may let the user set the IN status, and
 * then starts the main activity. The steps share state through fields such as userName, inStatus,
 * validateMethod and the portal retry counter, and through Prefs2 flags; most failures go through
 * handleErrors with a callback whose retry reissues the failed request.
 */
package com.oblezo.android.pico.pelephone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sms.SMSRetrieverManager;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Locale;

/**
 * Each screen method calls setContentView with a new layout, so view lookups and listeners set by
 * one step do not carry over to the next step's layout.
 */
public class PelephoneLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener, PelephoneLoginGuiListener {

    private static final String TAG = "PelephoneLoginActivity";

    /**
     * IN status codes sent with runUpdateClientStatus and compared with the status given to
     * onGetClientStatusResult; IN_STATUS_PUSH is chosen only when inScreen runs with firstTime
     * true.
     */
    public static final int IN_STATUS_TRUE = 1;
    public static final int IN_STATUS_FALSE = 2;
    public static final int IN_STATUS_PUSH = 6;
    public static final int IN_STATUS_NOT_SYNC = 8;
    /**
     * Delay in milliseconds before each silent signup retry in the portal flow.
     */
    private static final int PORTAL_WAITING_TIME = 5000;

    /**
     * Becomes true on the first redirect URL that contains "ptp="; while it is true, onRedirect
     * returns false for every URL, so one portal page starts at most one signup.
     */
    private boolean redirectHandled = false;
    /**
     * Starts as "SMS"; the already-installed dialog switches it to "IVR", and the validation retry
     * button reuses whatever value it holds.
     */
    private String validateMethod = "SMS";
    /**
     * True only when the fetched client status equals IN_STATUS_TRUE; homeScreen clears it before
     * finishing.
     */
    private boolean INEnabled;
    /**
     * Counts consecutive failed language-resource requests and is compared with numberOfUrls from
     * the base class.
     */
    private int numberOfTriesToConnect = 0;
    private int inStatus;
    private String userName;

    /**
     * -1 marks a signup that did not come from the portal; 0 to 4 is the number of silent retries
     * left after a portal redirect.
     */
    private int retriesSignUpFromPortal = -1;
    private final int AMOUNT_OF_PORTAL_RETRIES = 4;

    protected void onCreate(Bundle savedInstanceState) {

        // Everything below, including super.onCreate, runs only when the cmms_enable resource
        // reads as true.
        if (!PicoUtils.getStringBoolean(R.string.cmms_enable)) return;

        super.onCreate(savedInstanceState);

        NotificationUtils.getInstance().setRegisterState(false);
        setContentView(R.layout.splash);
        // Clears the stored validation inputs; validateScreen prefills its number field from
        // PALTEL_VALIDATE_LANDLINE, so a new launch starts with an empty field.
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");

        showProgressDialog();

        initCMMS();

        // Both listeners are set before the first request is started, so its result reaches this
        // activity.
        PaltelLoginHandler.getInstance().setLoginGuiListener(this);
        PelephoneLoginHandler.getInstance().setLoginGuiListener(this);

        // When checkOfflineMode returns true, no network request is started here.
        if (checkOfflineMode()) return;

        PaltelLoginHandler.getInstance().runGetClientLanguageResources();
    }

    /**
     * First network step. On success the failure counter resets, and the stored login flag picks
     * the branch. On failure the request is retried at once until the counter reaches
     * numberOfUrls. For example, with numberOfUrls 3, failures one and two retry silently; the
     * third shows the connection error and resets the counter, so Retry gets another full round of
     * attempts.
     */
    public void onGetClientLanguageResourcesResult(ResultState resultState) {
        if (resultState == ResultState.SUCCESS) {
            numberOfTriesToConnect = 0;
            if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
                // If Logged in
                userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
                // Returning user: userName is restored from the preferences because the
                // client-status and status-update requests after login need it; the login result
                // arrives in onLoginResult.
                PaltelLoginHandler.getInstance().runLogin();

            } else {
                welcomeScreen();
            }
        } else {
            numberOfTriesToConnect++;

            if (numberOfTriesToConnect == numberOfUrls) {
                numberOfTriesToConnect = 0;
                handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runGetClientLanguageResources();
                    }

                    @Override
                    public void onOkClick() {
                        LogoutManager.closeApplication(true);
                    }
                }, -1);
            } else {
                PaltelLoginHandler.getInstance().runGetClientLanguageResources();
            }
        }
    }

    /**
     * An already-installed result shows its dialog whatever resultState is. A successful result of
     * type "portal" opens the join screen if use_pelephone_portal is enabled, and otherwise
     * becomes error 701. Any other successful type opens the SMS dialog, and every remaining case
     * goes to the error dialog with errorCode.
     */
    public void onValidateResult(PaltelLoginGuiListener.ResultState resultState, int errorCode, boolean isAppAlreadyInstalled, String type) {

        if (isAppAlreadyInstalled) {
            alreadyInstealledMessage();
        } else {
            boolean displayError = true;
            if (resultState == ResultState.SUCCESS) {

                // The null check sends a null type to the SMS branch, the same as any type other
                // than "portal".
                if (type != null && type.equals("portal")) {
                    if (PicoUtils.getStringBoolean(R.string.use_pelephone_portal)) {
                        joinScreen();
                        displayError = false;
                    } else {
                        // Portal flow is disabled, so show validation error
                        errorCode = 701;
                    }
                } else {
                    smsMessage();
                    displayError = false;
                }
            }

            if (displayError) {
                handleErrors(ErrorType.VALIDATION_ERROR, new ErrorButtonCallBack() {
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        // The retry calls the one-argument runValidate with only the current
                        // validateMethod, unlike the full call made in validateScreen.
                        PaltelLoginHandler.getInstance().runValidate(validateMethod);
                    }

                    @Override
                    public void onOkClick() {
                        return;
                    }
                }, errorCode);
            }
        }
    }

    /**
     * A successful resend rebuilds the signup layout, so any code typed before is cleared, and
     * signupScreen binds the SMS retriever to the new code field.
     */
    public void onReSendResult(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
        if (resultState == ResultState.SUCCESS) {
            signupScreen();
        } else {
            handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runResendCode();
                }

                @Override
                public void onOkClick() {
                    return;
                }
            }, errorCode);
        }
    }

    /**
     * Success clears the portal counter, stores the user name returned by signup and asks for the
     * popup. Error 13 during a portal signup (counter 0 or more) waits and retries without a
     * dialog. Every other failure shows the signup error, whose retry calls the no-argument
     * runSignup.
     */
    public void onSignupResult(String userName, PaltelLoginGuiListener.ResultState resultState, int errorCode) {

        Log.d(TAG, "onSignupResult: " + resultState + " errorcode: " + errorCode);
        if (resultState == ResultState.SUCCESS) {
            retriesSignUpFromPortal = -1;

            // Replaces the number typed in validateScreen with the name from the signup result;
            // the popup calls, the stored PELEPHONE_USERNAME and the status calls all use this
            // value from here on.
            this.userName = userName;
            PelephoneLoginHandler.getInstance().runGetPopup(this.userName);

        } else if (errorCode == 13 && retriesSignUpFromPortal >= 0) {
            // Portal signup: wait without showing GUI and retry the signup
            handleSignupPortal();

        } else {
            handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runSignup();
                }

                @Override
                public void onOkClick() {
                    return;
                }
            }, errorCode);
        }
    }

    /**
     * Re-runs signup after PORTAL_WAITING_TIME (5000 ms), posted to the activity's handler so the
     * UI thread is not held while waiting.
     */
    private void handleSignupPortal() {

        // Wait here without showing GUI
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // retriesSignUpFromPortal is set to AMOUNT_OF_PORTAL_RETRIES (4) only when a portal
                // redirect starts signup. When it is 4, there are four silent retries (4→3→2→1→0),
                // and the fifth failure with error 13 shows the error dialog. A non-portal signup
                // (counter -1) does not come here: its error 13 is shown by handleErrors.
                if (retriesSignUpFromPortal == 0) {
                    // All portal signup retries are used up, so show error.
                    handlePortalError();
                } else {

                    // Decrease retries counter and run signup API
                    retriesSignUpFromPortal = retriesSignUpFromPortal - 1;
                    PaltelLoginHandler.getInstance().runSignup();
                }
            }
        }, PORTAL_WAITING_TIME);
    }

    /**
     * Shown once the silent portal retries are used up. Try again calls runSignup without
     * resetting the counter. The counter is still 0, so another error 13 waits one
     * PORTAL_WAITING_TIME and brings this dialog back, with no further silent retries.
     */
    public void handlePortalError() {
        hideProgressDialog();
        DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                showProgressDialog();
                PaltelLoginHandler.getInstance().runSignup();
            }
        };

        // The first button slot is passed as null, so the dialog is given only the try-again
        // button.
        GUIUtils.createAlertDialog(this, getString(R.string.validate_error), getString(R.string.pelephone_portal_error_message),
                null, null, tryAgainListener, getString(R.string.pelephone_relogin_authenticate_error_btn),
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * Success moves on to the VoIP and IN checks in inFlow. Errors 13 and 5 go to the base-class
     * handlers with a callback whose retry restarts from the welcome screen and whose OK closes
     * the app. Other errors retry the login request itself.
     */
    public void onLoginResult(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
        if (resultState == ResultState.SUCCESS) {
            inFlow();
        } else {

            ErrorButtonCallBack errorCallBack = new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    welcomeScreen();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            };

            if (errorCode == 13) {
                handleLoginError13(errorCallBack);

            } else if (errorCode == 5) {
                handleLoginError5(errorCallBack);

            } else {
                handleErrors(ErrorType.LOGIN_ERROR, new ErrorButtonCallBack() {
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runLogin();
                    }

                    @Override
                    public void onOkClick() {
                        LogoutManager.closeApplication(true);
                    }
                }, errorCode);
            }
        }
    }

    /**
     * Required by PaltelLoginGuiListener; this activity ignores this result, and the same holds
     * for the three empty callbacks below.
     */
    @Override
    public void onDownloadVocaFiles(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
    }

    @Override
    public void onGetDomainByMDN(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
    }

    @Override
    public void onGetUserByLoginResult(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
    }

    @Override
    public void onReassignDeviceResult(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
    }

    /**
     * Hides the progress dialog, detaches this activity from PelephoneLoginHandler so later
     * results of that handler are not delivered here, and starts the main activity; the successful
     * status paths end here.
     */
    private void updatePushToken() {
        hideProgressDialog();
        PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
        startMainActivity();
    }

    /**
     * A null response counts as failure. An unsigned popup shows its text so the user can accept
     * it; an already signed popup goes straight to login.
     */
    @Override
    public void onGetPopupResult(CmmsApiGetPopupResponse response, int errorCode) {

        if (response != null) {
            if (response.popupSigned == false) {
                TCScreen(response.popupText);

            } else {
                doLogin();
            }
        } else {
            handleErrors(ErrorType.PELEPHONE_GET_POPUP_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runGetPopup(userName);
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, errorCode);
        }
    }

    /**
     * Signing the popup leads to the same doLogin as an already signed popup.
     */
    @Override
    public void onSignPopupResult(PelephoneLoginGuiListener.PelephoneResultState resultState, int errorCode) {

        if (resultState == PelephoneResultState.SUCCESS) {
            doLogin();

        } else {
            handleErrors(ErrorType.PELEPHONE_SIGN_POPUP_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runSignPopup(userName);
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, errorCode);
        }
    }

    /**
     * The login state and user name are saved before login starts. On the next launch
     * onGetClientLanguageResourcesResult then takes the returning-user branch with this name, and
     * onKeyDown sees the user as logged in.
     */
    private void doLogin() {
        Prefs.setRememberMe(true);
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, userName);
        PaltelLoginHandler.getInstance().runLogin();
    }

    /**
     * Success ends the flow through updatePushToken; the retry resends the inStatus value stored
     * when the update was first requested.
     */
    @Override
    public void onUpdateClientStatusResult(PelephoneLoginGuiListener.PelephoneResultState resultState, int errorCode) {

        Log.d(TAG, "onUpdateClientStatusResult");
        if (resultState == PelephoneResultState.SUCCESS) {
            updatePushToken();

        } else {
            handleErrors(ErrorType.PELEPHONE_UPDATE_CLIENT_STATUS_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, errorCode);
        }
    }

    /**
     * -1 means the status could not be fetched. Otherwise INEnabled records whether the status is
     * IN_STATUS_TRUE. A status of IN_STATUS_NOT_SYNC, with the PELEPHONE_IN_LOGIN attribute on,
     * opens the IN screen; any other status finishes at once. For example, status 1 sets INEnabled
     * and goes straight to updatePushToken, while status 8 shows the screen.
     */
    @Override
    public void onGetClientStatusResult(int status, int errorCode) {
        if (status != -1) {
            // status 1 = IN, status = 2 = OUT, status = 8 = unSync
            INEnabled = (status == IN_STATUS_TRUE);

            if (CmsAttributeWrapper.getInstance().getBooleanDefaultTrue(CmsCmmsAttribute.PELEPHONE_IN_LOGIN)
                    && status == IN_STATUS_NOT_SYNC) {

                // Not the first time, so the checkbox is clickable and starts checked; OK then
                // sends IN_STATUS_TRUE if it stays checked, or IN_STATUS_FALSE if the user clears
                // it.
                inScreen(false, true);
            } else {
                updatePushToken();
            }

        } else {
            handleErrors(ErrorType.PELEPHONE_GET_CLIENT_STATUS_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, errorCode);
        }
    }

    // **************************** Screens ****************************

    public static boolean showInPopup;

    /**
     * Entry screen for a user without a stored login; its Continue button opens the number
     * validation screen.
     */
    private void welcomeScreen() {

        showInPopup = true;
        hideProgressDialog();
        setContentView(R.layout.pelephone_welcome);
        final Button continueBtn = (Button) findViewById(R.id.continue_btn);

        // On devices flagged by isRTLProblematicDevice, the welcome texts are aligned with
        // Gravity.START, which follows the layout direction.
        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            ((TextView) findViewById(R.id.textView1)).setGravity(Gravity.START);
            ((TextView) findViewById(R.id.textView2)).setGravity(Gravity.START);
            ((TextView) findViewById(R.id.textView3)).setGravity(Gravity.START);
            ((TextView) findViewById(R.id.textView4)).setGravity(Gravity.START);
            ((TextView) findViewById(R.id.textView51)).setGravity(Gravity.START);
        }

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateScreen();
            }
        });
    }

    private void validateScreen() {

        // Resetting the counter here means a later error 13 from a signup that did not come from
        // the portal shows the error dialog and is not retried silently.
        retriesSignUpFromPortal = -1;
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);

        hideProgressDialog();
        setContentView(R.layout.pelephone_login_validate);
        fixLayout();

        LinearLayout paltel = (LinearLayout) findViewById(R.id.paltel_layout);
        // INVISIBLE keeps the hidden layout's space, while GONE removes the country selector from
        // the layout; the country then comes from the cmms_country resource.
        paltel.setVisibility(View.INVISIBLE);

        LinearLayout countryCode = (LinearLayout) findViewById(R.id.country_selection_layout);
        countryCode.setVisibility(View.GONE);

        final EditText landEt = (EditText) findViewById(R.id.paltel_number_et);
        String landline = Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE);
        landEt.setText(landline);
        landEt.requestFocus();

        final Button login = (Button) findViewById(R.id.validate_btn);
        login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                GUIUtils.closeKeyBoard(PelephoneLoginActivity.this, login);
                String number = landEt.getText().toString();
                String contryCode = getString(R.string.cmms_country);
                // getDisplayLanguage returns the language name in the default locale, such as
                // "English", not a language code.
                String language = Locale.getDefault().getDisplayLanguage();

                boolean validate = false;
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // A parse failure leaves validate false, so an unparsable number gets the same
                // VALIDATE_FIELD_ERROR as an invalid one.
                try {
                    PhoneNumber phoneNumber = phoneUtil.parse(number, contryCode);
                    validate = phoneUtil.isValidNumber(phoneNumber);
                } catch (NumberParseException e) {
                }

                // Empty input is checked first and gives EMPTY_FIELD_ERROR. A non-empty number
                // must both pass libphonenumber validation for the cmms_country region and be at
                // least 10 characters long. The length counts the raw text, so separators count
                // too, and a valid 9-character number is still rejected.
                if (!number.equals("")) {
                    if (validate && number.length() >= 10) {

                        showProgressDialog();
                        // The typed number becomes userName, which portalScreen appends to the
                        // portal URL if validation chooses the portal path.
                        userName = number;
                        // Only the number, country, language and method are sent; the other three
                        // validation fields are passed as null.
                        PaltelLoginHandler.getInstance().runValidate(userName,
                                null,
                                null,
                                null,
                                contryCode,
                                language,
                                validateMethod);

                    } else {
                        handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
                    }

                } else {
                    handleErrors(ErrorType.EMPTY_FIELD_ERROR);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The SMS receiver is unregistered here because smsMessage, alreadyInstealledMessage or
        // the resend button may have registered it.
        super.onDestroy();
        SMSRetrieverManager.removeSmsBroadcastReceiver(PelephoneLoginActivity.this);
    }

    /**
     * The SMS receiver is registered before the dialog appears; the dialog's OK button then opens
     * the signup screen, which binds the receiver to the code field.
     */
    private void smsMessage() {
        hideProgressDialog();

        SMSRetrieverManager.addSmsBroadcastReceiver(PelephoneLoginActivity.this);

        DialogInterface.OnClickListener startImportListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                signupScreen();
            }
        };

        GUIUtils.createAlertDialog(PelephoneLoginActivity.this, getString(R.string.paltel_sms_message_title),
                getString(R.string.paltel_sms_message), startImportListener, getString(R.string.ok_button),
                null, null, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Yes switches validateMethod to "IVR", so this request and later validation retries use IVR.
     * It then opens the signup screen without waiting; the validation result still arrives in
     * onValidateResult.
     */
    private void alreadyInstealledMessage() {
        SMSRetrieverManager.addSmsBroadcastReceiver(PelephoneLoginActivity.this);
        hideProgressDialog();
        DialogInterface.OnClickListener ivrListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                validateMethod = "IVR";
                PaltelLoginHandler.getInstance().runValidate(validateMethod);
                signupScreen();

            }
        };

        // No only closes the dialog, so the user stays on the validation screen.
        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        GUIUtils.createAlertDialog(PelephoneLoginActivity.this, "", getString(R.string.application_already_installde),
                closeListener, getString(R.string.no), ivrListener, getString(R.string.yes),
                android.R.drawable.ic_dialog_alert);
    }

    /**
     * The PALTEL_SIGNUP_SCREEN flag lets the back key in onKeyDown return to validateScreen.
     * SOFT_INPUT_ADJUST_PAN pans the window to keep the code field visible instead of resizing the
     * layout.
     */
    private void signupScreen() {
        Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);
        hideProgressDialog();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.pelephone_login_signup);
        fixLayout();
        final Button signup = (Button) findViewById(R.id.signup_btn);
        final EditText et = (EditText) findViewById(R.id.signup_et);

        // A code caught by the SMS retriever is submitted through the same signupAction as the
        // button, so it is checked for emptiness the same way.
        SMSRetrieverManager.setLayout(et, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
           public void onSMS(EditText et) { signupAction(et); }
        });

        signup.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                GUIUtils.closeKeyBoard(PelephoneLoginActivity.this, signup);
                signupAction(et);
            }
        });

        Button resendButton = (Button) findViewById(R.id.resend_code);
        // ORing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags and adds the
        // underline.
        resendButton.setPaintFlags(resendButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                // The receiver is registered again because signupAction unregisters it once a code
                // has been submitted.
                SMSRetrieverManager.addSmsBroadcastReceiver(PelephoneLoginActivity.this);
                SMSRetrieverManager.setLayout(et, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
                    public void onSMS(EditText et) { signupAction(et); }
                });
                PaltelLoginHandler.getInstance().runResendCode();
            }
        });
    }

    /**
     * An empty code shows EMPTY_FIELD_ERROR and leaves the receiver registered. A non-empty code
     * first unregisters the receiver, so a later SMS cannot submit again while this signup runs,
     * then hides the keyboard and starts signup with the code.
     */
    private void signupAction(final EditText et) {
        String code = et.getText().toString();
        if (!code.equals("")) {
            SMSRetrieverManager.removeSmsBroadcastReceiver(PelephoneLoginActivity.this);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            showProgressDialog();

            PaltelLoginHandler.getInstance().runSignup(code);
        } else {
            handleErrors(ErrorType.EMPTY_FIELD_ERROR);
        }
    }

    /**
     * Shown when validation picks the portal path; its button opens the portal page.
     */
    private void joinScreen() {
        hideProgressDialog();

        setContentView(R.layout.pelephone_join_screen);
        final Button join = (Button) findViewById(R.id.join_button);
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                portalScreen();
            }
        });
    }

    private void portalScreen() {
        hideProgressDialog();
        fixLayout();

        // The page URL is the pelephone_portal_url resource with userName appended directly, with
        // no separator added.
        startTC(
                null,
                getString(R.string.pelephone_portal_url) + userName,
                null,
                null,
                null,
                null,
                null,
                null,
                new BaseLoginActivity.CancleProgressDialog() {
                    @Override
                    public void onCancle() {
                    }
                },
                true,
                new BaseLoginActivity.RedirectAction() {
                    @Override
                    public boolean onRedirect(String url) {
                        Log.d(TAG, "Onredirect, url: " + url);

                        // Splitting on "ptp=" puts the text between the first and second
                        // occurrence in splits[1]. For example, a URL ending "?ptp=abc123" gives
                        // the code "portal-abc123". A URL ending "?ptp=abc&x=1" keeps the trailing
                        // parameter, giving "portal-abc&x=1". URLs without the marker return
                        // false.
                        if (url != null && redirectHandled == false) {
                            String[] splits = url.split("ptp=");

                            if (splits.length > 1) {
                                Log.d(TAG, "Onredirect, url match, start signup");
                                redirectHandled = true;
                                String validationCode = "portal-" + splits[1];
                                Log.d(TAG, "Onredirect, url match, validationCode: " + validationCode);

                                showProgressDialog();

                                // The counter is set before runSignup so that an error 13 for this
                                // signup takes the silent retry branch in onSignupResult.
                                retriesSignUpFromPortal = AMOUNT_OF_PORTAL_RETRIES;
                                PaltelLoginHandler.getInstance().runSignup(validationCode);
                                return true;
                            }
                        }
                        return false;
                    }
                }, true);
    }

    /**
     * Shows the unsigned popup text; the button signs it for userName, and the result arrives in
     * onSignPopupResult.
     */
    private void TCScreen(String tc) {

        hideProgressDialog();
        setContentView(R.layout.pelephone_tc);

        TextView text = (TextView) findViewById(R.id.pelephone_tc_text);
        text.setText(tc);
        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            text.setGravity(Gravity.START);
        }
        final Button btn = (Button) findViewById(R.id.pelephone_tc_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                showProgressDialog();
                PelephoneLoginHandler.getInstance().runSignPopup(userName);
            }
        });
    }

    /**
     * ALLOWED fetches the client status. NOT_ALLOWED shows the home screen when
     * ConnectionManager.isInHome is true. Otherwise it sets inStatus to IN_STATUS_FALSE, first
     * through a dialog if use_location_service is on, or directly if it is off.
     * LOCATION_SERVICE_DISABLED opens the location settings with request code 1201 when
     * use_location_service is on, and otherwise also sends IN_STATUS_FALSE.
     */
    private void inFlow() {
        showProgressDialog();
        ConnectionManager.VoipPolicyResult result = ConnectionManager.checkVoipPolicy(true);
        hideProgressDialog();

        switch (result) {
            case ALLOWED:
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
                break;

            case NOT_ALLOWED:
                if (ConnectionManager.isInHome()) {
                    homeScreen();
                } else if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                    hideProgressDialog();
                    handleLocationError2(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                            inStatus = IN_STATUS_FALSE;
                            showProgressDialog();
                            PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
                        }
                    });
                } else {
                    inStatus = IN_STATUS_FALSE;
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
                }
                break;

            case LOCATION_SERVICE_DISABLED:
                if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                    hideProgressDialog();
                    handleLocationError1(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // onActivityResult matches this request code and runs inFlow again
                            // after the user returns from the settings.
                            startActivityForResult(intent, 1201);
                        }
                    });
                 } else {
                    inStatus = IN_STATUS_FALSE;
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
                }
                break;
        }
    }

    /**
     * Asks FCMWrapper to update the push token; OK then fetches the client status again, which
     * leads back into onGetClientStatusResult.
     */
    private void noPushScreen() {
        hideProgressDialog();
        setContentView(R.layout.pelephone_no_push_screen);

        FCMWrapper.getInstance().updatePushToken();

        final Button Ok = (Button) findViewById(R.id.no_push_button);
        Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
            }
        });
    }

    /**
     * OK clears INEnabled and finishes through updatePushToken without sending a client status
     * update.
     */
    private void homeScreen() {
        hideProgressDialog();
        setContentView(R.layout.pelephone_home_screen);

        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            ((TextView) findViewById(R.id.home_text1)).setGravity(Gravity.START);
            ((TextView) findViewById(R.id.home_text2)).setGravity(Gravity.START);
        }

        final Button Ok = (Button) findViewById(R.id.pelephone_home_ok_button);
        Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                INEnabled = false;
                updatePushToken();
            }
        });
    }

    /**
     * With firstTime true, the checkbox is not clickable and OK sends IN_STATUS_PUSH whatever its
     * state. With firstTime false, the checkbox starts at status and OK sends IN_STATUS_TRUE or
     * IN_STATUS_FALSE from its state. The chosen value is kept in inStatus for the update retry.
     */
    private void inScreen(final boolean firstTime, boolean status) {

        hideProgressDialog();
        setContentView(R.layout.pelephone_in_screen);

        TextView inText0 = (TextView) findViewById(R.id.info_0_tv);
        TextView inText1 = (TextView) findViewById(R.id.info_1_tv);
        TextView inText2 = (TextView) findViewById(R.id.info_2_tv);

        TextView inCBText = (TextView) findViewById(R.id.in_screen_color_text);
        TextView inCBText1 = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView title = (TextView) findViewById(R.id.textView1);

        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            inText1.setGravity(Gravity.START);
            inText2.setGravity(Gravity.START);
            inText0.setGravity(Gravity.START);
            inCBText.setGravity(Gravity.START);
            inCBText1.setGravity(Gravity.START);
            title.setGravity(Gravity.START);
        }

        inText1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
        inText2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));

        final CheckBox cb = (CheckBox) findViewById(R.id.pelephone_in_cb);
        // The listener is set before setChecked below, so the initial check also updates the texts
        // when it changes the state.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setText(isChecked);
            }
        });

        final Button Ok = (Button) findViewById(R.id.in_ok_button);
        Ok.setVisibility(View.VISIBLE);
        Ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                final int status = firstTime ?
                        IN_STATUS_PUSH : (cb.isChecked() ? IN_STATUS_TRUE : IN_STATUS_FALSE);

                inStatus = status;
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
            }
        });

        if (!firstTime) {
            cb.setChecked(status);
        } else {
            cb.setClickable(false);
        }

        // Needed because a checkbox only notifies its listener when its state changes: setting an
        // already unchecked box to false, or the firstTime case, would otherwise leave the texts
        // unset.
        setText(status);
    }

    /**
     * true gives the "on" title, color and text; false gives the "off" ones. Both update the two
     * text views that inScreen placed in the current layout.
     */
    private void setText(boolean status) {

        TextView colorText = (TextView) findViewById(R.id.in_screen_color_text);
        TextView inCBText = (TextView) findViewById(R.id.pelephone_in_cb_tv);

        if (status) {
            inCBText.setText(getString(R.string.pelephone_in_text_on_title));
            colorText.setTextColor(Color.parseColor(getString(R.color.pelephone_on_color_text)));
            colorText.setText(getString(R.string.pelephone_in_text_on));
        } else {
            inCBText.setText(getString(R.string.pelephone_in_text_off_title));
            colorText.setTextColor(Color.parseColor(getString(R.color.pelephone_off_color)));
            colorText.setText(getString(R.string.pelephone_in_text_off));
        }
    }

    /**
     * Back while logged in kills the process, so nothing after it runs. Back on the signup screen
     * clears the flag, returns to validateScreen and consumes the event. Any other back press
     * falls through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
                NotificationUtils.getInstance().removeRegisterState();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (Prefs2.getBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN)) {
                Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
                validateScreen();
                return true;
            }
        }
        // Runs for every key that is not consumed above, not only for back.
        NotificationUtils.getInstance().removeRegisterState();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only request 1201 from the location settings is handled, and resultCode is not checked. The
     * splash layout is shown while inFlow checks the VoIP policy again, because the user may have
     * changed location settings.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1201) {
            Log.d(TAG, "Location might have been changed");
            setContentView(R.layout.splash);
            inFlow();
        }
    }
}
