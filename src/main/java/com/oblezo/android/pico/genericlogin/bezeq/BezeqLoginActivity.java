/*
 * Drives login as a chain of asynchronous phases on BezeqLoginHandler: onCreate shows a splash
 * with a progress dialog and requests the token, and each result callback picks the next phase or
 * a screen. When client language resources load, an activated stored customer goes to startLogin;
 * others get a push-token update and then the new/existing-user or id entry screen. startLogin
 * fetches clrw when missing, shows the terms dialog for a non-activated customer, and otherwise
 * updates the push token, whose result can open the main tabs. Failures become BezeqErrorHandler
 * dialogs through LoginCMSResult.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.ExternalStatisticsManager;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class BezeqLoginActivity extends BaseLoginActivity implements BezeqLoginGuiListener {

	private static final String TAG = "BezeqLoginActivity";
	public static final String LOGIN_RESULT = "LOGIN_RESULT";

	public static final int TC_RESULT = 1;
	public static final int UPDATE_RESULT = 2;

	public enum LocalLoginError {
		USERNAME_DOES_NOT_CONTAIN_DOMAIN;
	}

	/**
	 * Maps numeric error codes from the login phases to the cases that handelLoginCMSResult acts
	 * on.
	 */
	public enum LoginCMSResult {
		OTHER(0), CRITICAL_UPDATE_VERSION(-1), UPDATE_VERSION(-2), USER_DOES_NOT_EXIST(404), AUTHORIZATON_REQUIRED(401);

		private final int value;

		private LoginCMSResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Performs a linear scan over all constants, and any unmatched code falls back to OTHER.
		 * For example, findValue(404) gives USER_DOES_NOT_EXIST while findValue(500) gives OTHER,
		 * so the result is never null.
		 */
		public static LoginCMSResult findValue(int value) {
			LoginCMSResult[] dispItemHandlers = LoginCMSResult.values();
			for (LoginCMSResult dispItemHandler : dispItemHandlers) {
				if (dispItemHandler.getValue() == value) {
					return dispItemHandler;
				}
			}
			return OTHER;
		}
	}

	public enum BezeqLoginScreen {
		NEW_OLD_USER_QUERY, ENTER_UUID;
	}

	private PhoneNumberSelectionRow currentPhoneNumberSelectionRow;
	/**
	 * Selects which layout showLoginScreen builds. It starts at the new/existing-user question, is
	 * switched to ENTER_UUID by the existing-user button, and is switched back by the back key.
	 */
	private BezeqLoginScreen currentBezeqLoginScreen = BezeqLoginScreen.NEW_OLD_USER_QUERY;
	private boolean guiInitialized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;

		showProgressDialog();

		Prefs.setLastCustomerId(null);

		// The listener is registered before the first phase runs so that the phase's result has a
		// receiver.
		BezeqLoginHandler.getInstance().setPhoneListener(this);
		BezeqLoginHandler.getInstance().runGetToken();

		Log.d(TAG, "onCreate end");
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
	public void onGetTokenResult(ResultState state, int errorResource) {
		Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
		switch (state) {
		case SUCCESS:
			break;
		case FAILURE: // generic login error
			// A failed token request shows the first-time connection dialog. Retry reshows the
			// progress dialog and reruns the last login phase, while close and back both end the
			// application.
			BezeqErrorHandler.handleFirstTimeConnectionError(BezeqLoginActivity.this, new BezeqErrorHandler.DialogCallBackHandler() {
				@Override
				public void retry() {
					showProgressDialog();
					BezeqLoginHandler.getInstance().runLastLoginPhase();
				}

				@Override
				public void close() {
					LogoutManager.closeApplication(true);
				}

				@Override
				public void backPressed() {
					LogoutManager.closeApplication(true);
				}

			});
			break;
		}
	}

	@Override
	public void onGetClientLanguageResourcesResult(ResultState state, int errorResource) {
		Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
		switch (state) {
		case SUCCESS:
			// A customer already marked activated skips the screens and starts login with the
			// stored id. Otherwise the stored display name is cleared and the push token is
			// updated, and that result decides between the main tabs and the login screen.
			if (Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId())) {
				startLogin(null, false);
			} else {
				Prefs2.setString(Prefs2.PF.CLIENT_DISPLAY_NAME, "");
				BezeqLoginHandler.getInstance().runUpdatePushToken();
			}
			break;
		case FAILURE: // generic login error
			handelLoginCMSResult(errorResource);
			break;
		}
	}

	@Override
	public void onUpdatePushTokenResult(ResultState state, int errorResource, boolean isRegistered, boolean fullUpdatePushToken) {
		Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() + " isRegistered: " + isRegistered + " fullUpdatePushToken: "
				+ fullUpdatePushToken);
		switch (state) {
		case SUCCESS:
			// Success and failure take the same route; only fullUpdatePushToken decides between
			// opening the main tabs and showing the login screen.
			if (fullUpdatePushToken) {
				startMainActivity();
			} else {
				showLoginScreen();
			}
			break;
		case FAILURE: // generic login error
			if (fullUpdatePushToken) {
				startMainActivity();
			} else {
				showLoginScreen();
			}
			break;
		}
	}

	@Override
	public void onGetClrwResult(ResultState state, int errorResource, LoginCMSResult loginCMSResult) {
		Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
		switch (state) {
		case SUCCESS:
			// startLogin runs again with a null id, which leaves the stored customer id unchanged.
			hideProgressDialog();
			startLogin(null, false);
			break;
		case FAILURE: // generic login error
			if (loginCMSResult == null) {
				handelLoginCMSResult(errorResource);
			} else {
				handelLoginCMSResult(loginCMSResult);
			}
			break;
		}
	}

	private void showLoginScreen() {
		Log.d(TAG, "showLoginScreen");

		hideProgressDialog();

	
		switch (currentBezeqLoginScreen) {

		case NEW_OLD_USER_QUERY:
			showTitleBar = false;
			setContentView(R.layout.bezeq_login);
			
			final String createAccountUrl = getString(R.string.url_create_account);
			
			final Button createAccountBtn = (Button) findViewById(R.id.bezeq_login_create_user_Button);
			
			createAccountBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
					startActivity(intent);
				}

			});
			
			
			final Button existingUserBtn = (Button) findViewById(R.id.bezeq_login_existing_user_Button);
			
			existingUserBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currentBezeqLoginScreen = BezeqLoginScreen.ENTER_UUID;
					showLoginScreen();
				}

			});
			
			break;
			
		case ENTER_UUID:
			showTitleBar = true;
			setContentView(R.layout.bezeq_enter_uuid);
			
			final EditText uuidET = (EditText) findViewById(R.id.bezeq_uuid_ET);
			
			final Button loginBtn = (Button) findViewById(R.id.bezeq_loginBtn);
			
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (uuidET == null || uuidET.getText().toString().equals("")) {
						BezeqErrorHandler.handleEmptyParametersError(BezeqLoginActivity.this);
					} else {
						startLogin(uuidET.getText().toString(), false);
					}
				}
			});
			
			break;
			
		}
		

		// send external statistics
		ExternalStatisticsManager.sendFacebookstatistic();
		ExternalStatisticsManager.sendAppsflyerstatistic(-1, null);
		
		
		// log in directly if a unique user id is already stored
		String picoUuid = Prefs2.getString(Prefs2.PF.uniqueUserId);
		Log.d(TAG, "picoUuid: " + picoUuid);
		// The bypass flag makes startLogin mark the customer activated, so this path never reaches
		// the terms dialog.
		if (picoUuid != null && !picoUuid.equals("")) {
			Log.d(TAG, "update to generic");
			startLogin(picoUuid, true);
		}
		
		AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
	}

	/**
	 * Central login step. A non-null uuid is stored as both customer id and SP uuid, and with
	 * bypassTandCScreen the current customer is marked activated first. If LoginManager has no
	 * clrw it is fetched, and a successful onGetClrwResult calls back here. With clrw present, a
	 * non-activated customer gets the terms dialog and an activated one a push-token update. For
	 * example, startLogin("abc", true) stores abc, activates it, and goes to clrw or push token
	 * but never to terms.
	 */
	private void startLogin(String uuid, boolean bypassTandCScreen) {
		Log.d(TAG, "startLogin uuid: " + uuid + " bypassTandCScreen: " + bypassTandCScreen);
		if (uuid != null) {
			Prefs.setCustomerId(uuid);
			Prefs.setSPUuid(uuid);
		}
		
		if (bypassTandCScreen) { // force accept T&C
			Prefs.setActivated(Prefs.getCustomerId(), true);
		}
		
		if (LoginManager.getClrw() == null) {
			showProgressDialog();
			BezeqLoginHandler.getInstance().runGetClrw();
		} else {
			if (!Prefs.isActivated(Prefs.getCustomerId())) {
				handleTcScreen();
			} else {
				showProgressDialog();
				BezeqLoginHandler.getInstance().runUpdatePushToken();
			}
		}
	}

	private void startMainActivity() {
		// Marks the app state ACTIVE before opening the tabs, and finishes this activity so that
		// back does not return to it.
		hideProgressDialog();
		// start tabs activity
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		PicoStartTab.startTabWithBundle(null, null);
		finish();
	}

	private void handelLoginCMSResult(int errorResource) {
		handelLoginCMSResult(LoginCMSResult.findValue(errorResource));
	}

	/**
	 * Java matches switch cases by constant, so the leading default still catches only OTHER and
	 * AUTHORIZATON_REQUIRED; for example, code 401 shows the retry connection dialog. A critical
	 * update goes to the dialog activity, while an optional update and a missing user go to their
	 * BezeqErrorHandler dialogs.
	 */
	private void handelLoginCMSResult(LoginCMSResult loginCMSResult) {
		hideProgressDialog();
		switch (loginCMSResult) {
		default:
			BezeqErrorHandler.handleConnectionError(BezeqLoginActivity.this);
			break;
		case CRITICAL_UPDATE_VERSION:
			handleVersionUpdate(UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION);
			break;
		case UPDATE_VERSION:
			BezeqErrorHandler.handleNonCriticalUpdateVersion(BezeqLoginActivity.this);
			break;
		case USER_DOES_NOT_EXIST:
			BezeqErrorHandler.handleUserNotFound(BezeqLoginActivity.this);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from id entry returns to the new/existing-user question, and back anywhere else
		// closes the application; both consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentBezeqLoginScreen == BezeqLoginScreen.ENTER_UUID) {
				currentBezeqLoginScreen = BezeqLoginScreen.NEW_OLD_USER_QUERY;
				showLoginScreen();
				return true;
			}
			LogoutManager.closeApplication(true);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCloseActivity() {
		finish();
	}

	private void returnToLoginScreen() {
		hideProgressDialog();
		if (!guiInitialized) {
			showLoginScreen();
		}
	}

	/**
	 * Opens the dialog activity with the login result and NO_BACK_BTN set to true, and waits for
	 * its result under UPDATE_RESULT.
	 */
	public void handleVersionUpdate(UPCLoginActivity.LoginResult loginResult) {
		Intent intent = new Intent(this, UPCDialogActivity.class);
		intent.putExtra(LOGIN_RESULT, loginResult);
		intent.putExtra("NO_BACK_BTN", true);
		startActivityForResult(intent, UPDATE_RESULT);
	}

	/**
	 * Shows the terms summary through startTC. Accept and cancel go to tcResult, and the
	 * full-terms button opens the embedded browser. Cancelling the progress dialog is handled as
	 * code 0, which maps to OTHER and shows the connection retry dialog.
	 */
	public void handleTcScreen() {
		String url = getString(R.string.url_summery_tc);
		String cancelBtnTxt = getString(R.string.upc_login_cancel);
		String acceptBtnTxt = getString(R.string.upc_login_accept);
		String fullTcBtnTxt = getString(R.string.upc_login_fulltc);
		View.OnClickListener cancelBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tcResult(false);
			}
		};
		View.OnClickListener acceptBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tcResult(true);
			}
		};
		View.OnClickListener fullTcBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BezeqLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				startActivity(intent);
			}
		};
		BaseLoginActivity.CancleProgressDialog cancleDialog = new BaseLoginActivity.CancleProgressDialog() {
			@Override
			public void onCancle() {
				handelLoginCMSResult(0);
			}
		};
		startTC(null, url, cancelBtnTxt, cancelBtnListener, acceptBtnTxt, acceptBtnListener, fullTcBtnTxt, fullTcBtnListener, cancleDialog, true, null, false);
	}

	/**
	 * Accepting records approval and activation for the current customer and restarts login with
	 * the bypass, so the terms dialog is not shown again. Declining hides the progress dialog and
	 * rebuilds the login screen through returnToLoginScreen.
	 */
	private void tcResult(boolean accept) {
		if (accept) {
			showProgressDialog();
			Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
			Prefs.setActivated(Prefs.getCustomerId(), true);
			startLogin(Prefs.getCustomerId(), true);
		} else {
			returnToLoginScreen();
		}
	}
}
