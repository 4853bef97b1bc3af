/*
 * Runs the sign-in screens: onCreate registers this activity as the listener of the
 * PeerlessLoginHandler singleton, and start picks a path from the intent's error extra, the
 * PEERLESS_SIGNED_IN preference and the validation method. Handler requests answer through the
 * listener methods, each starting the next step: credential or user/password lookup, then language
 * resources, then login, and finally the main activity. The PEERLESS_SIGNED_IN preference is
 * shared by these steps: start, errorScreen and onLoginResult read or set it, and inUrlScreen ties
 * the web-link flow to the Back key.
 */
package com.oblezo.android.pico.peerless;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;

public class PeerlessLoginActivity extends BaseCmmsLoginActivity implements PeerlessLoginGuiListener {
	
	private static final String TAG = "PeerlessLoginActivity";
	/**
	 * Intent extra key for an error code; when it is absent, getIntExtra returns -1, which start
	 * treats as no error.
	 */
	public static final String ERROR = "ERROR";
	/**
	 * True while the web page opened from the link is showing, so onKeyDown can send Back to the
	 * user/password screen; userPasswordScreen resets it.
	 */
	private boolean inUrlScreen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initCMMS();
		// Registered before start runs, because start can issue handler requests whose results
		// come back through these callbacks.
		PeerlessLoginHandler.getInstance().setLoginGuiListener(this);

		start(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Dismisses any progress dialog left from the previous attempt before start runs again
		// with the new intent.
		hideProgressDialog();
		start(intent);
	}
	
	private void start(Intent intent) {
		// In phone-style builds the address book is allowed and not cleared on each start.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)){
			Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
			CMMSAdderessBookRecords.firstTime = false;
			Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
		}
		
		// Any value other than -1, including 0, goes to the error screen.
		int errorCode = intent.getIntExtra(ERROR, -1);
		if (errorCode != -1) {
			errorScreen(errorCode);
		} else if (!Prefs2.getBoolean(PF.PEERLESS_SIGNED_IN)){
			setContentView(R.layout.splash);
			// The splash and progress dialog stay up until a handler callback replaces them; in
			// USER_PASS mode userPasswordScreen hides the dialog straight away.
			showProgressDialog();
			String imei = PicoUtils.getIMEI(PeerlessLoginActivity.this);

			if(getValidationMethod() == ValidationMethod.USER_PASS){
				userPasswordScreen();
			} else {
				Log.d(TAG, "imei = " + imei);
				PeerlessLoginHandler.getInstance().runGetUserCredentials(imei);
			}
		} else {
			// Already signed in: during a silent login, only the progress dialog is shown and
			// onSilentLoginResult decides. Otherwise a saved error code other than -1 is shown
			// before the main activity.
			if (PeerlessLoginHandler.getInstance().isSilent()){
				showProgressDialog();
			} else {
				int lastError = Prefs2.getInt(PF.PEERLESS_LAST_ERROR_CODE);
				if (lastError != -1){
					errorScreen(lastError);
				} else 	{
					startMainActivity();
				}
			}
		}
	}
	
	private void errorScreen(int errorCode) {
		hideProgressDialog();
		setContentView(R.layout.peerless_welcom);
		Button continueBtn = (Button) findViewById(R.id.continue_btn);
		
		// When not signed in, Continue is hidden and the user stays on the error text; once signed
		// in, it opens the main activity despite the error.
		if (!Prefs2.getBoolean(PF.PEERLESS_SIGNED_IN)){
			continueBtn.setVisibility(View.GONE);
		} else {
			continueBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startMainActivity();
				}
			});
		}
		
		TextView errorTv = (TextView) findViewById(R.id.peerless_text_tv);
		handleError(errorTv, errorCode);
	}
	
	private void userPasswordScreen(){
		// Opens the form with an empty user name.
		userPasswordScreen("");
	}
	
	private void userPasswordScreen(String userName){
		// Cleared here so that Back after returning from the web page gets default handling.
		inUrlScreen = false;
		hideProgressDialog();
		setContentView(R.layout.peerless_login_user_password);
		final EditText userEt = (EditText) findViewById(R.id.user_name_et);
		userEt.setText(userName);
		final EditText passwordEt = (EditText) findViewById(R.id.password_et);
		passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button continueBtn = (Button) findViewById(R.id.continue_btn);
		
		continueBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showProgressDialog();
				String user = userEt.getText().toString();
				String password = passwordEt.getText().toString();
				// The outcome arrives in onGetUserByLogin.
				PeerlessLoginHandler.getInstance().runGetUserByLogin(user, password);
			}
		});
		
		LinearLayout urlLayout = (LinearLayout) findViewById(R.id.url_layout);
		// The web-link row is shown only when the peerless_url_enabled resource is true.
		if (PicoUtils.getStringBoolean(R.string.peerless_url_enabled)){
			urlLayout.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.button_url);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			String str = getString(R.string.peerless_url_button);
			SpannableString ss = new SpannableString(str);
			// The span covers the whole string, from 0 to its length, so any tap on the text opens
			// the page.
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					inUrlScreen = true;
					String url = getString(R.string.peerless_url_value);
					final String redirect = getString(R.string.peerless_url_redirect);
					// Cancelling the page's progress dialog returns to an empty user/password
					// form.
					BaseLoginActivity.CancleProgressDialog cancleListener = new BaseLoginActivity.CancleProgressDialog() {
						
						@Override
						public void onCancle() {
							userPasswordScreen();
						}
					};
					showTitleBar(false);
					startTC(null, url, null, null, null, null, null, null, cancleListener, true, new BaseLoginActivity.RedirectAction() {

						@Override
						public boolean onRedirect(String url) {
							// Called for each URL the page loads; only a URL containing the
							// configured redirect text ends the web flow.
							Log.d(TAG, "Onredirect, url: " + url);
							// Back from the web page: pick the user name from the redirect URL
							if (url != null && url.contains(redirect)){
								showTitleBar(true);
								String userName = "";
								// Everything after the marker becomes the name: "…userID=jdoe"
								// gives "jdoe". If the marker appears twice, split yields three
								// parts and the name stays empty.
								if (url.contains("userID=")){
									String[] split = url.split("userID=");
									if (split.length ==2){
										userName = split[1]; 
										Log.d(TAG, "username: " + userName);
									}
								}
								userPasswordScreen(userName);
							}
							return false;
						}
					}, true);
				}
		    }, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(ss, TextView.BufferType.SPANNABLE);
		} else {
			urlLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Welcome screen for the non-USER_PASS path, shown after language resources load: it displays
	 * the device IMEI, and Continue starts runLogin, whose outcome arrives in onLoginResult.
	 */
	private void mainScreen(){
		hideProgressDialog();
		setContentView(R.layout.peerless_welcom);
		Button continueBtn = (Button) findViewById(R.id.continue_btn);
		
		continueBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgressDialog();
				PeerlessLoginHandler.getInstance().runLogin();
			}
		});
		
		TextView tv = (TextView) findViewById(R.id.device_id_tv);
		tv.setText("Device ID: " + PicoUtils.getIMEI(this));
	}

	@Override
	public void onGetClientLanguageResourcesResult(ResultState resultState) {
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
		// USER_PASS users have already entered credentials, so login starts at once; other methods
		// first show the welcome screen.
		if (resultState == ResultState.SUCCESS){
			if (getValidationMethod() == ValidationMethod.USER_PASS){
				PeerlessLoginHandler.getInstance().runLogin();
			} else {
				mainScreen();
			}
		} else {
			hideProgressDialog();
			
			// Retry asks for the resources again behind a new progress dialog; OK closes the
			// application.
			handleErrors(ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
				}
				
				@Override
				public void onOkClick() {
					LogoutManager.closeApplication(true);			
				}
			}, -1); 
		}
	}

	@Override
	public void onGetUserCredantials(ResultState resultState, int errorCode) {
		if (resultState == ResultState.SUCCESS){
			PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
		} else {
			hideProgressDialog();
			// A lookup failure with code 2 is shown as code 13, so the user sees the not-located
			// or authentication text instead of the unknown-error text.
			if (errorCode == 2){
				errorScreen(13);
			} else {
				errorScreen(errorCode);
			}
		}
	}

	@Override
	public void onGetUserByLogin(ResultState resultState, int errorCode) {
		if (resultState == ResultState.SUCCESS){
			PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
		} else {
			hideProgressDialog();
			if (errorCode == 2){
				errorScreen(13);
			} else {
				errorScreen(errorCode);
			}
		}
	}

	@Override
	public void onLoginResult(ResultState resultState, int errorCode) {
		hideProgressDialog();
		if (resultState == ResultState.SUCCESS){
			hideProgressDialog();
			// Setting the flag makes later starts take the signed-in branch: silent wait, saved
			// error or main activity.
			Prefs2.setBoolean(PF.PEERLESS_SIGNED_IN, true);
			startMainActivity();
		} else {
			errorScreen(errorCode);
		}	
	}

	@Override
	public void onAddressBookRecordsResult(ResultState resultState, int errorCode) {
		// Only failures change the screen; a success leaves the current view as it is.
		if (resultState != ResultState.SUCCESS){
			errorScreen(errorCode);
		}
	}

	@Override
	public void onSilentLoginResult(ResultState resultState, int errorCode) {
		hideProgressDialog();
		if (resultState == ResultState.SUCCESS){
			startMainActivity();
		} else {
			errorScreen(errorCode);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the listener registered in onCreate before the activity is torn down.
		PeerlessLoginHandler.getInstance().setLoginGuiListener(null);
		super.onDestroy();
	}
	
	private void handleError(TextView tv, int errorCode) {
		Log.d("aaa", "errorCode " + errorCode);
		// Maps server codes to message strings; several append the IMEI via getImeiText. Any
		// unlisted code, such as 1, 36 or 38, falls to the connection-error text.
		switch (errorCode) {
		case (2):
			tv.setText(getString(R.string.paltel_error_some_unknown_error) + getImeiText());
			break;

		case (3):
			tv.setText(getString(R.string.paltel_error_reuest_was_denied));
			break;

		case (4):
			tv.setText(getString(R.string.paltel_error_during_additional_entity));
			break;

		case (5):
			tv.setText(getString(R.string.paltel_error_request_should_be_authenticated));
			break;	

		case (6):
			tv.setText(getString(R.string.paltel_error_validatuion_code_incorrect));
			break;

		case (7):
			tv.setText(getString(R.string.paltel_error_request_id_is_invalid));
			break;

		case (8):
			tv.setText(getString(R.string.paltel_error_failed_validating_mobile_number));
			break;

		case (9):
			tv.setText(getString(R.string.paltel_error_validating_code_has_expired));
			break;

		case (10):
			tv.setText(getString(R.string.paltel_error_non_mobile_number_is_being_used));
			break;
			
		case (11):
			tv.setText(getString(R.string.paltel_error_validating_is_ok_but));
			break;
			
		case (12):
			tv.setText(getString(R.string.paltel_error_login_from_unassigned_device) + getImeiText());
			break;

		case (13):
			// The same code reads differently by method: an authentication prompt for USER_PASS,
			// otherwise "user not located" plus the IMEI.
			if(getValidationMethod() == ValidationMethod.USER_PASS){
				tv.setText(getString(R.string.paltel_error_request_should_be_authenticated));
			} else {
				tv.setText(getString(R.string.paltel_error_target_user_was_not_located) + getImeiText());
			}
			break;

		case (14):
			tv.setText(getString(R.string.paltel_error_target_social_network_is_not_connected));
			break;

		case (15):
			tv.setText(getString(R.string.paltel_error_user_is_not_active));
			break;

		case (23):
			tv.setText(getString(R.string.paltel_error_check_tel_number_format));
			break;

		case (24):
			tv.setText(getString(R.string.paltel_error_check_mobile_format));
			break;

		case (25):
			tv.setText(getString(R.string.paltel_error_tel_number_not_valid_or_active));
			break;

		case (26):
			tv.setText(getString(R.string.paltel_error_customer_already_have_the_service));
			break;	

		case (27):
			tv.setText(getString(R.string.paltel_error_the_customer_is_corporate));
			break;

		case (28):
			tv.setText(getString(R.string.paltel_error_the_customer_is_isdn));
			break;

		case (29):
			tv.setText(getString(R.string.paltel_error_the_customer_is_prepiad));
			break;

		case (30):
			tv.setText(getString(R.string.paltel_error_tel_number_not_valid_or_active));
			break;

		case (31):
			tv.setText(getString(R.string.paltel_error_invalid_email));
			break;

		case (32):
			tv.setText(getString(R.string.paltel_error_invalid_passkey));
			break;

		case (33):
			tv.setText(getString(R.string.paltel_error_internal_error) + getImeiText());
			break;
			
		case (34):	
			tv.setText(getString(R.string.paltel_error_wrong_pin_code));
			break;
			
		case (35):
			tv.setText(getString(R.string.paltel_error_pending_registration));
			break;
			
		case (401):
			tv.setText(getString(R.string.wrong_password_error));
			break;
			
		case (37):
			tv.setText(getString(R.string.pelephone_error_not_user_pelephone));
			break;
			
		case (39):
			tv.setText(getString(R.string.pelephone_error_otp_validation));
			break;
			
		case (40):
			tv.setText(getString(R.string.pelephone_error_token_validation));
			break;

		default:
			tv.setText(getString(R.string.connection_error_message) + getImeiText());
			break;
		}
	}

	private String getImeiText() {
		// USER_PASS users never see the IMEI; for others it follows two CRLF line breaks.
		if (getValidationMethod() == ValidationMethod.USER_PASS){
			return "";
		}
		
		return "\r\n\r\n" + PicoUtils.getIMEI(this); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the web page is showing, Back restores the title bar and the form and consumes the
		// event; otherwise default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && inUrlScreen){
			showTitleBar(true);
			userPasswordScreen();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
