/*
 * Runs a multi-step login flow driven by callbacks. The activity shows a splash with a progress
 * dialog, registers itself as the listener of the GVTLoginHandler singleton and calls runGetToken,
 * then reacts to each callback by starting the next handler step or showing a screen. On success,
 * client language resources lead to runGetClrw or GVTCheckUserActivity, a portal webpage leads to
 * runValidateUser, validation leads to phone number selection and then runActivateUser, and
 * activation leads to user data collection and then runUpdateUserData, which in turn leads to
 * runGetClrw. Failures are mapped to LoginCMSResult and passed to GVTErrorHandler. Any push token
 * result, success or failure, opens the main tabs.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;
import com.oblezo.android.pico.listadapter.GVTPhoneNumberSelectionAdapter;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

public class GVTLoginActivity extends BaseToolbarActivity implements GVTLoginGuiListener {
    private static final String TAG = "GenericLoginActivity";
    public static final int UPDATE_RESULT = 2;
    public static final String LOGIN_RESULT = "LOGIN_RESULT";
    public static final int TC_RESULT = 1;
    /**
     * These are the same bounds that the inline validatePhoneNumber check uses: 10 to 11
     * characters inclusive, typed without the country prefix.
     */
    public static final int MINIMUM_PHONE_NUMBER_LENGTH = 10;
    public static final int MAXIMUM_PHONE_NUMBER_LENGTH = 11;
    /**
     * This is put in front of the typed phone number before it is stored, so "1234567890" is saved
     * as "+551234567890".
     */
    public static final String PHONE_NUMBER_PREFIX = "+55";
    private boolean guiInitialized;
    public enum LoginCMSResult {
        OTHER(0),
        FAIL_TO_VALIDATE(41),
        ERROR_ON_PORTAL_GVT(42),
        BUSINESS_ERROR_ON_SYSTEM_GVT(43),
        FATAL_ERROR_ON_SYSTEM_GVT(44),
        NOT_ASSOCIATED_PHONE_NUM(45),
        CONCURRENT_ERROR_ON_PORTAL_GVT(46),
        USER_IS_LOCKED(423),
        USER_DOES_NOT_EXIST(404),
        AUTHORIZATON_REQUIRED(401);

        private final int value;

        private LoginCMSResult(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }

       /**
        * Searches all constants in order. An unknown code such as 500 returns OTHER rather than
        * null, so callers can switch on the result without a null check.
        */
       public static LoginCMSResult findValue(int code) {
            for (LoginCMSResult val : LoginCMSResult.values()) {
                if (val.getValue() == code) {
                    return val;
                }
            }
            
            return OTHER;
        };
    }
    
    public enum LocalLoginError {
        USERNAME_DOES_NOT_CONTAIN_DOMAIN
    }
    
    /**
     * Holds the row picked on the phone selection screen. It stays null until the user taps a row
     * or exactly one number is offered.
     */
    private PhoneNumberSelectionRow currentPhoneNumberSelectionRow;

          
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        // The splash layout is set while showTitleBar is false, and the flag is restored right
        // after, so the later setContentView calls for the login screens run with it true.
        showTitleBar = false;
        setContentView(R.layout.splash);
        showTitleBar = true;
        showProgressDialog();

        // Clears any stored last customer id before the token request starts the flow.
        Prefs.setLastCustomerId(null);
     
        // The listener is set before runGetToken so the handler's results reach this activity's
        // callbacks. The progress dialog shown above stays up until a callback hides it.
        GVTLoginHandler.getInstance().setPhoneListener(this);
        GVTLoginHandler.getInstance().runGetToken();
        
        Log.d(TAG,"onCreate end");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onGetTokenResult(ResultState state, int result) {
        Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
        switch(state) {
            case SUCCESS:
                
                break;
            case FAILURE:
                handelLoginCMSResult(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetNumberManipulationResourcesResult(ResultState state, int result) {
        Log.d(TAG, "LoginPhase onGetNumberManipulationResourcesResult state: " + state.toString());
        switch(state) {
            case SUCCESS:

                break;
            case FAILURE:

                break;
            default:
                break;
        }
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState state, int result) {
        Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
        switch(state) {
            case SUCCESS:

            // A stored customer that is activated goes straight to runGetClrw. A missing or
            // inactive customer is sent to GVTCheckUserActivity, and this activity is not
            // finished.
            if (Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId())) {
                showProgressDialog();

                GVTLoginHandler.getInstance().runGetClrw();
                
            } else {
                Intent intent = new Intent(this, GVTCheckUserActivity.class); 
                
                startActivity(intent);     
            }

                break;
            case FAILURE:
                handelLoginCMSResult(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetPortalWebpageResult(ResultState state, int result) {
        Log.d(TAG, "LoginPhase onGetPortalWebpageResult state: " + state.toString());
        switch(state) {
            case SUCCESS:
                showProgressDialog();

                // A loaded portal page moves on to user validation, whose outcome arrives in
                // onValidateResult.
                GVTLoginHandler.getInstance().runValidateUser();
                
                break;
            case FAILURE:
                handelLoginCMSResult(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void onValidateResult(ResultState state, int result, final List<String> phoneNumberList, OperationFailureReasons reason, int cmsResult){
        Log.d(TAG, "LoginPhase onValidateResult state: " + state.toString());
        switch(state) {
            case SUCCESS:

                showToPhonNumerSelectionScreen(phoneNumberList);
                
                break;
            case FAILURE:
                // Validation failures also pass the failure reason and the raw CMS code, so
                // GVTErrorHandler gets more detail for FAIL_TO_VALIDATE and portal errors.
                handelLoginCMSResult(result, reason, cmsResult);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivateResult(ResultState state, int result){
        Log.d(TAG, "LoginPhase onActivateResult state: " + state.toString());
        switch(state) {
            case SUCCESS:
                showUserDataCollectionScreen();
                break;
            case FAILURE:
                // The splash layout is restored first, so the error dialog appears over the splash
                // instead of the phone selection screen.
                showSplashScreen();
                handelLoginCMSResult(result);
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdatePushTokenResult(ResultState state, int result, boolean isRegistered){
        Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() + " isRegistered: " + isRegistered);
        // Both outcomes open the main tabs, so a failed push token update never blocks login.
        switch(state) {
            case SUCCESS:      
                startMainActivity();   

                break;
            case FAILURE:
                startMainActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetClrwResult(ResultState state, int result, UPCLoginActivity.LoginResult loginResult) {
        Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
        switch(state) {
            case SUCCESS:

                break;      
            case FAILURE:
                // A non-null LoginResult takes precedence over the int code, and on that path only
                // UPDATE_VERSION produces a dialog.
                if (loginResult != null){
                    handelLoginCMSResult(loginResult);    
                }else{
                    handelLoginCMSResult(result);
                }
                break;
            default:
                break;
        }
    }

    //***************************************************************************************************
    //
    //     Show screen functions
    //
    //***************************************************************************************************

    private void showToPhonNumerSelectionScreen(final List<String> phoneNumbers){
        // Replaces the splash with the list of numbers returned by validation, and turns on
        // remember-me before the user chooses.
        guiInitialized = true;
        setContentView(R.layout.gvt_phone_number_selection);
        hideProgressDialog();
        Prefs.setRememberMe(true);

        final Button continueButton = (Button) findViewById(R.id.gvt_phone_number_selection_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {      
                @Override
                public void onClick(View view) {  
                    // Tapping continue with no row selected does nothing. A selected row with a
                    // null number still runs activation, but Prefs keeps whatever login phone
                    // number it held before.
                    if (currentPhoneNumberSelectionRow != null){
                        if (currentPhoneNumberSelectionRow.getPhoneNumber() != null){
                            Prefs.setLoginPhoneNumber(currentPhoneNumberSelectionRow.getPhoneNumber());
                        }
                showProgressDialog();
                    GVTLoginHandler.getInstance().runActivateUser();
                }

                    
            }
        });
        
        final GVTPhoneNumberSelectionAdapter gvtPhoneNumberSelectionAdapter = new GVTPhoneNumberSelectionAdapter(this, R.id.gvt_phone_number_selection_listview, R.layout.gvt_phone_number_selection_row);
        for (String phoneNumber: phoneNumbers){
            gvtPhoneNumberSelectionAdapter.addListRow(phoneNumber);
        }
        // The tapped row becomes the current selection, and the adapter is given its position so
        // it can mark that row.
        gvtPhoneNumberSelectionAdapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long l) {
                PhoneNumberSelectionRow row = (PhoneNumberSelectionRow)adapterView.getItemAtPosition(position);
                currentPhoneNumberSelectionRow = row;
                view.setSelected(true);
                gvtPhoneNumberSelectionAdapter.setSelectedPosition(position);           
            }
        });

        // With exactly one number the row is preselected, so continue works without a tap. With
        // several numbers the user must tap one first.
        if (phoneNumbers.size() == 1){
            currentPhoneNumberSelectionRow = new PhoneNumberSelectionRow(phoneNumbers.get(0));
            gvtPhoneNumberSelectionAdapter.setSelectedPosition(0);
        }
    }

    private void showUserDataCollectionScreen(){
        setContentView(R.layout.gvt_user_data_collection);
        hideProgressDialog();
        
        final Button continueButton = (Button) findViewById(R.id.gvt_user_data_collection_continue_button);
        // The button stays disabled until both fields are non-empty. Each field's watcher
        // recomputes the same condition after every edit.
        continueButton.setEnabled(false);
        
        final EditText emailEt = (EditText) findViewById(R.id.gvt_user_data_email);
        final EditText phonenumberEt = (EditText) findViewById(R.id.gvt_user_data_phone);
        
        emailEt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            
            @Override
            public void afterTextChanged(Editable arg0) {
                
                boolean enable = !emailEt.getText().toString().equals("") && !phonenumberEt.getText().toString().equals("");
                
                continueButton.setEnabled(enable);
            }
        });
        
        
        phonenumberEt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            
            @Override
            public void afterTextChanged(Editable arg0) {
                
                boolean enable = !emailEt.getText().toString().equals("") && !phonenumberEt.getText().toString().equals("");
                
                continueButton.setEnabled(enable);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {    
            
            final DialogInterface.OnClickListener okButtonOnAlertPopUp = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int arg1) {

                }
            };
            
            // Checks length only: "1234567890" (10 characters) and 11-character input pass, while
            // 9 or 12 characters fail. The characters themselves are not checked.
            private boolean validatePhoneNumber(String phone_number){
                if(phone_number.length() >= 10 && phone_number.length() <= 11) return true;
                
                return false;
            }
            
            @Override
            public void onClick(View view) {  

                String email = emailEt.getText().toString();
                String phoneNumber = phonenumberEt.getText().toString();     
                
                boolean wrongInformation = false;
                
                // Empty strings are excluded from both checks, and the button's enabled state
                // already keeps empty fields from reaching this point.
                if (!GeneralUtils.validateEmail(email) && !email.equals("")) {
                    GUIUtils.createAlertDialog(GVTLoginActivity.this, getString(R.string.gvt_user_data_collection_popUp_title_wrong_email),
                            getString(R.string.gvt_user_data_collection_popUp_message_wrong_email), okButtonOnAlertPopUp, getString(R.string.wrong_msg_ok), null, null,
                            android.R.drawable.ic_dialog_alert);
                    wrongInformation = true;
                }

                // The phone check runs only when the email passed, so at most one alert is shown
                // per tap.
                if (!validatePhoneNumber(phoneNumber) && !phoneNumber.equals("") && !wrongInformation) {
                    GUIUtils.createAlertDialog(GVTLoginActivity.this, getString(R.string.gvt_user_data_collection_popUp_title_wrong_phone_number),
                            getString(R.string.gvt_user_data_collection_popUp_message_wrong_phone_number), okButtonOnAlertPopUp, getString(R.string.wrong_msg_ok), null, null,
                            android.R.drawable.ic_dialog_alert);
                    wrongInformation = true;
                }
                  
                // The values are stored in Prefs2 before runUpdateUserData is called, and its
                // result arrives in onUpdateUserDataResult.
                if(!wrongInformation){
                    showProgressDialog();
                
                    Prefs2.setString(Prefs2.PF.GVT_USER_DATA_EMAIL, email);
                    Prefs2.setString(Prefs2.PF.GVT_USER_DATA_PHONENUMBER, PHONE_NUMBER_PREFIX + phoneNumber);
                    
                    GVTLoginHandler.getInstance().runUpdateUserData();
                }
            }     
        });
    }
    
    private void showSplashScreen() {
        setContentView(R.layout.splash);
    }
    
    /**
     * Sets the login state to ACTIVE before opening the start tab, then finishes this activity so
     * back navigation does not return to the login screens.
     */
    private void startMainActivity(){
        hideProgressDialog();

        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        PicoStartTab.startTabWithBundle(null, null);

        finish();
    }
    
    /**
     * Used for failures that carry no reason: it passes null and -1, so the error handlers get no
     * extra detail.
     */
    private void handelLoginCMSResult(int result){
        handelLoginCMSResult(result, null, -1);
    }
    
    /**
     * Hides the progress dialog before any error dialog is shown. ERROR_ON_PORTAL_GVT and
     * CONCURRENT_ERROR_ON_PORTAL_GVT share one handler. OTHER and AUTHORIZATON_REQUIRED fall
     * through to the default connection error, for example for codes 0 or 401.
     */
    private void handelLoginCMSResult(int result, OperationFailureReasons reason, int cmsResult){  
        LoginCMSResult resultFromServer = LoginCMSResult.findValue(result);
        hideProgressDialog();
        switch (resultFromServer) {
            case FAIL_TO_VALIDATE:
                GVTErrorHandler.handleFailToValidate(GVTLoginActivity.this, reason, cmsResult);
                break;
            case CONCURRENT_ERROR_ON_PORTAL_GVT:
                GVTErrorHandler.handleServerErrorOnPortal(GVTLoginActivity.this, reason, cmsResult);
                break;
            case ERROR_ON_PORTAL_GVT:
                GVTErrorHandler.handleServerErrorOnPortal(GVTLoginActivity.this, reason, cmsResult);
                break;

            case BUSINESS_ERROR_ON_SYSTEM_GVT:
                GVTErrorHandler.handleBusinessErrorOnGVT(GVTLoginActivity.this);
                break;
            case FATAL_ERROR_ON_SYSTEM_GVT:
                GVTErrorHandler.handleFatalErrorOnSystemGVT(GVTLoginActivity.this);
                break;
            case NOT_ASSOCIATED_PHONE_NUM:
                GVTErrorHandler.handleNotAssociatedErrorPhone(GVTLoginActivity.this);
                break;
            case USER_IS_LOCKED:
                GVTErrorHandler.handleUserIsLocked(GVTLoginActivity.this);
                break;
            case USER_DOES_NOT_EXIST:
                GVTErrorHandler.handleUserNotFound(GVTLoginActivity.this);
                break;
                
            default:
                GVTErrorHandler.handleConnectionError(GVTLoginActivity.this);
                break;
        }
    }
    
    /**
     * Handles the enum result from onGetClrwResult. Every value other than UPDATE_VERSION only
     * hides the progress dialog.
     */
    private void handelLoginCMSResult(UPCLoginActivity.LoginResult result){
        hideProgressDialog();
        
        switch(result){
            case UPDATE_VERSION:
                GVTErrorHandler.handleNonCriticalUpdateVersion(GVTLoginActivity.this);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back closes the whole application through LogoutManager and returns true, so the default
        // back handling does not also run.
        switch (keycode) {
        case KeyEvent.KEYCODE_BACK:
            LogoutManager.closeApplication(true);
            return true;
        }
        
        return super.onKeyDown(keycode, e);
    }

    @Override
    public void onCloseActivity() {
        finish();
    }

    @Override
    public void onUpdateUserDataResult(ResultState state, int result) {
        Log.d(TAG, "LoginPhase onUpdateUserDataResult state: " + state.toString() + " loginCmsResult: " + result);
        switch(state) {
            case SUCCESS:      
                // After the user data is saved, the flow continues with runGetClrw, the same step
                // an activated customer reaches from onGetClientLanguageResourcesResult.
                GVTLoginHandler.getInstance().runGetClrw();
                
                break;
            case FAILURE:
                handelLoginCMSResult(result);
                break;
            default:
                break;
        }
    }
}
