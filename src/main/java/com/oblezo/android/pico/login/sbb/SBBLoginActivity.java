package com.oblezo.android.pico.login.sbb;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;
import com.oblezo.android.pico.listadapter.SBBDomainSelectionAdapter;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * The SBB login: choose the domain (country), then give the SBB number, mobile number and pass
 * key, enter the validation code that arrives, and log in to the main tabs. The step reached is
 * kept in SBB_LOGIN_STATE, so a signed-up user logs in at once.
 */
public class SBBLoginActivity extends BaseCmmsLoginActivity implements SBBLoginGuiListener {

	private static final String TAG = "SBBLoginActivity";
	private static final String VALIDATE_METHOD = "SMS";

	public enum SBBLoginState {
		SPLASH, DOMAIN_SELECTION, VALIDATION, SIGNUP, SIGNED_UP
	}

	private final PaltelErrorAndMessageHandler.ErrorButtonCallBack retryLastPhase = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
		@Override
		public void onRetryClick() {
			start();
		}

		@Override
		public void onOkClick() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;
		initCMMS();
		SBBLoginHandler.getInstance().setLoginGuiListener(this);
		start();
	}

	private void start() {
		showProgressDialog();
		if (Prefs2.getEnum(Prefs2.PEF.SBB_LOGIN_STATE) == SBBLoginState.SIGNED_UP) {
			SBBLoginHandler.getInstance().runLogin();
		} else {
			setState(SBBLoginState.SPLASH);
			SBBLoginHandler.getInstance().runGetDomains();
		}
	}

	private void setState(SBBLoginState state) {
		Log.d(TAG, "state " + state);
		Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, state);
	}

	@Override
	public void onGetDomainList(LoginGuiListener.ResultState resultState, final List<DomainListObject> domainList) {
		hideProgressDialog();
		if (resultState != LoginGuiListener.ResultState.SUCCESS || domainList == null) {
			handleErrors(ErrorType.CONNECTION_ERROR, retryLastPhase, -1);
			return;
		}
		setState(SBBLoginState.DOMAIN_SELECTION);
		ListView listView = new ListView(this);
		listView.setAdapter(new SBBDomainSelectionAdapter(this, domainList, android.R.color.holo_blue_light));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the chosen domain for the requests that follow and the next start, as a domain
				// found by number is kept (PaltelLoginHandler)
				String domainName = domainList.get(position).getDomainName();
				Prefs2.setString(Prefs2.PF.UPC_DOMAIN, domainName);
				Prefs2.setString(Prefs2.PF.CMMS_DOMAIN_NAME, domainName);
				CmmsApi.setDomainName(domainName);
				showProgressDialog();
				// the domain's languages, for the settings' language choice
				SBBLoginHandler.getInstance().runRetrieveClientLanauges();
				SBBLoginHandler.getInstance().runGetClientLanguageResources();
			}
		});
		show(listView);
	}

	/**
	 * Shows a screen built here below the title bar, which only a layout brings: the splash
	 * layout's image makes way for it.
	 */
	private void show(View content) {
		setContentView(R.layout.splash);
		ViewGroup root = (ViewGroup) view;
		root.removeViewAt(root.getChildCount() - 1);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onGetClientLanguageResourcesResult(LoginGuiListener.ResultState resultState) {
		hideProgressDialog();
		if (resultState != LoginGuiListener.ResultState.SUCCESS) {
			handleErrors(ErrorType.CONNECTION_ERROR, retryLastPhase, -1);
			return;
		}
		showValidationScreen();
	}

	@Override
	public void onRetrieveClientLanguagesResult(LoginGuiListener.ResultState resultState) {
		Log.d(TAG, "onRetrieveClientLanguagesResult " + resultState);
	}

	private EditText field(LinearLayout layout, int hint, int inputType) {
		EditText editText = new EditText(this);
		editText.setHint(hint);
		editText.setInputType(inputType);
		layout.addView(editText);
		return editText;
	}

	private void showValidationScreen() {
		setState(SBBLoginState.VALIDATION);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText sbbNumber = field(layout, R.string.sbb_login_number_hint, InputType.TYPE_CLASS_PHONE);
		final EditText mobileNumber = field(layout, R.string.sbb_login_mobile_hint, InputType.TYPE_CLASS_PHONE);
		final EditText passKey = field(layout, R.string.sbb_login_passkey_hint,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button next = new Button(this);
		next.setText(R.string.generic_login_button);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sbb = sbbNumber.getText().toString().trim();
				String mobile = mobileNumber.getText().toString().trim();
				String key = passKey.getText().toString();
				if (sbb.equals("") || mobile.equals("") || key.equals("")) {
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
					return;
				}
				showProgressDialog();
				String language = LanguageManager.getInstance().getCurrentLanguageID();
				SBBLoginHandler.getInstance().runValidate(sbb, mobile, key, Prefs2.getString(Prefs2.PF.UPC_DOMAIN),
						language, VALIDATE_METHOD);
			}
		});
		layout.addView(next);
		show(layout);
	}

	@Override
	public void onValidateResult(LoginGuiListener.ResultState resultState, int errorCode, boolean isAlreadyInstalled,
			String validationType) {
		hideProgressDialog();
		if (resultState != LoginGuiListener.ResultState.SUCCESS) {
			handleErrors(ErrorType.VALIDATION_ERROR, retryLastPhase, errorCode);
			return;
		}
		showCodeScreen();
	}

	private void showCodeScreen() {
		setState(SBBLoginState.SIGNUP);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText code = field(layout, R.string.sbb_login_code_hint, InputType.TYPE_CLASS_NUMBER);
		Button signup = new Button(this);
		signup.setText(R.string.generic_login_button);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (code.getText().toString().trim().equals("")) {
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
					return;
				}
				showProgressDialog();
				SBBLoginHandler.getInstance().runSignup(code.getText().toString().trim());
			}
		});
		Button resend = new Button(this);
		resend.setText(R.string.sbb_login_resend);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				SBBLoginHandler.getInstance().runResendCode();
			}
		});
		layout.addView(signup);
		layout.addView(resend);
		show(layout);
	}

	@Override
	public void onReSendResult(LoginGuiListener.ResultState resultState, int errorCode) {
		hideProgressDialog();
		if (resultState != LoginGuiListener.ResultState.SUCCESS) {
			handleErrors(ErrorType.VALIDATION_ERROR, null, errorCode);
		}
	}

	@Override
	public void onSignupResult(String phoneNumber, LoginGuiListener.ResultState resultState, int errorCode) {
		if (resultState != LoginGuiListener.ResultState.SUCCESS) {
			hideProgressDialog();
			handleErrors(ErrorType.SIGNUP_ERROR, null, errorCode);
			return;
		}
		setState(SBBLoginState.SIGNED_UP);
		SBBLoginHandler.getInstance().runLogin();
	}

	@Override
	public void onLoginResult(LoginGuiListener.ResultState resultState, int errorCode) {
		if (resultState != LoginGuiListener.ResultState.SUCCESS) {
			hideProgressDialog();
			handleErrors(ErrorType.LOGIN_ERROR, retryLastPhase, errorCode);
			return;
		}
		startMainActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogoutManager.closeApplication(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
