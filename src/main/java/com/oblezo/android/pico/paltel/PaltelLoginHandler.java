/*
 * Drives a server-side login and signup flow from a single shared handler. Each run method records
 * a phase, stores its inputs in instance fields (and some in preferences), then starts a new
 * AsyncTask. The task's doInBackground makes a blocking CmmsApi call off the UI thread, and its
 * onPostExecute updates preferences or login state on the UI thread before reporting a ResultState
 * and error code to the registered PaltelLoginGuiListener. Later tasks read fields that earlier
 * calls filled in: validation and resend use the numbers, email and passkey from runValidate or
 * runGetDomainByMDN, and signup uses the stored validation code. Silent login reports to no
 * listener; it decides by itself whether the app keeps running, restarts or closes.
 */
package com.oblezo.android.pico.paltel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainByMDNResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener.ResultState;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers share one instance through getInstance, so every field here is common state across all
 * screens of the flow.
 */
public class PaltelLoginHandler {

	private static final String TAG = "PaltelLoginHandler";
	/**
	 * Attribute key looked up in the validation response's attribute map; its value, or null when
	 * absent, is handed to the listener as the validation type.
	 */
	private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
	/**
	 * Filled by runValidate and runGetDomainByMDN and read in the background by ValidateTask and
	 * ResendCodeTask.
	 */
	public String mobileNumber;
	/**
	 * May be null; every task checks it before reporting, and if it is null the result is dropped,
	 * except for the unauthorized-login case in LoginTask.
	 */
	private PaltelLoginGuiListener loginGuiListener;
	private static PaltelLoginHandler instance;
	/**
	 * These inputs are cached so the no-argument run methods and the resend task can reuse the
	 * last values given.
	 */
	private String paltelNumber;
	private String passKey;
	private String country;
	private String language;
	private String email;
	private String validationCode;
	private String pushToken;
	private String validateMethod;
	/**
	 * Set by most run methods before their task starts, and only logged in this class;
	 * runResendCode and runSilentLogin leave it unchanged.
	 */
	private LoginPhase lastLoginPhase;
	/**
	 * Read once when the singleton is built and sent as the passive flag on both validation calls.
	 */
	private final boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);
	ProgressDialog mProgressDialog;

	private PaltelLoginHandler() {
	}

	/**
	 * Only the lazy creation is synchronized, so concurrent first callers get the same instance;
	 * the fields are not guarded.
	 */
	public static synchronized PaltelLoginHandler getInstance() {
		if (instance == null)
			instance = new PaltelLoginHandler();
		return instance;
	}

	/**
	 * Tasks read this field in onPostExecute, so a result goes to whichever listener is set when
	 * the task finishes, not the one set when it started.
	 */
	public void setLoginGuiListener(PaltelLoginGuiListener loginGuiListener) {
		this.loginGuiListener = loginGuiListener;
	}

	public void runGetClientLanguageResources() {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		// AsyncTask instances run only once, so each call builds a new task; execute is expected
		// to be called from the UI thread.
		new RetrieveStringsTask().execute();
	}
	
	/**
	 * Uses the cached numbers, email and passkey, but always asks for the IVR method.
	 */
	public void runResendCode() {
		new ResendCodeTask().execute();
	}
	
	/**
	 * Despite its name, this overload makes no domain lookup; it re-runs validation with the
	 * cached inputs and cached method, so the phase becomes VALIDATE.
	 */
	public void runGetDomainByMDN() {
		runValidate(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod); //TODO get rid of duplicity
	}
	
	/**
	 * With runTask false no network call is made: the listener gets SUCCESS with error code 0 at
	 * once, on the caller's thread.
	 */
	public void runGetDomainByMDN(String number, String mobile, String mail, String pass, String inCountry, String inLanguage, String method, boolean runTask) {
		lastLoginPhase = LoginPhase.GET_DOMAIN_BY_MDN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		paltelNumber = number;
		mobileNumber = mobile;
		email = mail;
		passKey = pass;
		country = inCountry;
		language = inLanguage;
		validateMethod = method;
		// The inputs are also written to preferences so they persist beyond this in-memory
		// instance; the passkey is stored the same way.
		Prefs2.setString(PF.PALTEL_VALIDATE_LANDLINE, number);
		Prefs2.setString(PF.PALTEL_VALIDATE_MOBILE, mobile);
		Prefs2.setString(PF.PALTEL_VALIDATE_EMAIL, mail);
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, pass);
		mobileNumber = mobile;
		
		if (runTask) {
			new GetDomainByMDNTask().execute();
		} else if (loginGuiListener != null) {
		    loginGuiListener.onGetDomainByMDN(ResultState.SUCCESS, 0);
		}
	}
	
	public void runSilentLogin() {
		Log.d(TAG, "LoginPhase: silent login");
		new SilentLoginTask().execute();
	}
	
	/**
	 * Keeps the previously cached numbers, email, passkey, country and language, and replaces only
	 * the validation method.
	 */
	public void runValidate(String method) {
		runValidate(paltelNumber, mobileNumber, email, passKey, country, language, method); //TODO get rid of duplicity
	}
	
	public void runValidate(String number, String mobile, String mail, String pass, String inCountry, String inLanguage, String method) {
		lastLoginPhase = LoginPhase.VALIDATE;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		paltelNumber = number;
		mobileNumber = mobile;
		email = mail;
		passKey = pass;
		country = inCountry;
		language = inLanguage;
		validateMethod = method;
		Prefs2.setString(PF.PALTEL_VALIDATE_LANDLINE, number);
		Prefs2.setString(PF.PALTEL_VALIDATE_MOBILE, mobile);
		Prefs2.setString(PF.PALTEL_VALIDATE_EMAIL, mail);
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, pass);
		// The task reads these fields when it runs in the background, not a copy taken here.
		new ValidateTask().execute();
	}

	public void runSignup() {
		// Reuses the code from the last runSignup(String) call; this is null if none was made yet.
		runSignup(validationCode);
	}

	public void runSignup(String validationCode) {
		lastLoginPhase = LoginPhase.SIGNUP;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.validationCode = validationCode;
		new SignupTask().execute();
	}

	public void runLogin() {
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new LoginTask().execute();
	}
	
	/**
	 * The new passkey replaces the cached one, both in memory and in preferences, before the
	 * device is reassigned.
	 */
	public void runReassignDevice(String passkey) {
		lastLoginPhase = LoginPhase.REASSIGN_DEVICE;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		passKey = passkey;
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, passkey);
		new ReassignDeviceTask().execute();
	}
	
	public void runGetUserByLogin(String login) {
		lastLoginPhase = LoginPhase.GET_USER_BY_LOGIN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		// The email field is reused to hold the login name, so a later validation or resend sends
		// this value as the email.
		email = login;
		new GetUserByLoginTask().execute();
	}
	
	public void runDownloadVocaFiles(IDownloadProgressListener downloadProgressListener) {
		lastLoginPhase = LoginPhase.DOWNLOAD_VOCA_FILES;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		// When Vocanom is disabled, no download happens and the listener gets SUCCESS with error
		// code -1 right away.
		boolean vocanomEnabled = CmsAttributeWrapper.getInstance().isVocanomEnabled();
		Log.d(TAG, "vocanomEnabled: " + vocanomEnabled);
		if (vocanomEnabled) {
			VocanomManager.initVocanom();
			// Vocanom is initialized and given the organization language and enterprise attributes
			// before the download task starts.
			VocanomManager.setSupportedResourcesFileNames(CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ORGANIZATION_LANGUAGE), 
					CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ORGANIZATION_ENTERPRISE));
			new DownloadVocaFilesTask().execute(downloadProgressListener);
		} else if (loginGuiListener != null) { 
		    loginGuiListener.onDownloadVocaFiles(ResultState.SUCCESS, -1);
		}
	}

/**
 * Logs in again with stored credentials and no UI listener; its outcome decides whether the app
 * exits to password login, closes, or continues starting up.
 */
private class SilentLoginTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Stays 0 unless the API throws a JsonManagerException carrying an HTTP code.
	 */
	private int httpCode;
	private boolean success;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Log.d(TAG, "start silent login");
			// A null response leaves success false, which leads to the close-application path.
			CmmsApiLoginResponse calr = CmmsApi.login();
			if (calr != null) {
				Log.d(TAG, "calr!=null");
				//TODO: next line of code is duplicated from LoginTask 
				CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
				Prefs.setSPUuid("3");
				if(clrw != null) {
                    // A non-null result means an update is available; the update is flagged as
                    // critical only when the result is CRITICAL_UPDATE_VERSION.
                    BezeqLoginActivity.LoginCMSResult loginCMSResult = PeerlessLoginHandler.checkVersionUpdate(clrw);
                    if(loginCMSResult != null) {
                        String versionMsg = Prefs.getLastUpdateVersionMsg();
                        boolean isCriticalUpdate = loginCMSResult == BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                        UpdateManager.getInstance().newUpdateAvailable(versionMsg ,isCriticalUpdate);
                    }
				    // Only a parsed result is saved for offline use and marks the login method;
				    // LoginManager receives the result even when it is null.
				    new OfflineMode(null).saveClrw(clrw);
					LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
				}
				LoginManager.setClrw(clrw);
				XMPPAdapter.getInstance().setLocalJid();
				// Set only after every step above finishes; any exception before this point leaves
				// the login counted as failed.
				success = true;
			}
		} catch (JsonManagerException ex) {
			httpCode = ex.getHttpCode();
			Log.e(TAG, "silent LoginTask", ex);
		} catch (Throwable th) {
			Log.e(TAG, "silent LoginTask", th);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		// The unauthorized check comes first: a 401 sends the user to password login, skipping
		// both the failure and success paths below.
		if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Log.d(TAG, "password changed!");
			SettingsExit.exitUserPasswordLogin(); //TODO - show dialog "continue offline" / "change password"?
			return;
		}
		Log.d(TAG, "silent login success: " + success);
		if (!success) {
	    	// Without remember-me, the stored customer id and user name are cleared before the
	    	// application is closed.
	    	if (!Prefs.getRememberMe()) {
	    		Prefs.setCustomerId(null);
	    		Prefs.setUserName(null);
	    	}
			LogoutManager.closeApplication(!Prefs.getRememberMe());
		} else {
		    NotificationUtils.getInstance().removeNotificationPasswordChange();
		    // Runs only when the app was not initialized yet: it marks the CRUSHED state, then
		    // does a full init once if the restart flag is set, or otherwise enqueues the SIP
		    // service work.
		    if (PhApp.appInit == false) {
		        LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
                Log.d(TAG, "SECOND_RESTART_MODE_WITH_SILENT_LOGIN " + Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN));
		        if (Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN)) {
		            // The flag is cleared before init, so a later silent login in the same state
		            // takes the service path.
		            Prefs2.setBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, false);
	                PhApp.init();
		        } else {
		            SipPhoneService.enqueueWork();
		        }
		    }
		}
	}
}

/**
 * Resolves the server domain for the cached landline number and stores it for later API calls.
 */
private class GetDomainByMDNTask extends AsyncTask<Void, Void, Void> {
	private DomainByMDNResponse domainByMdnResponse;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String countryCode = paltelNumber;
		// Defaults to the raw input and is replaced only when the number parses and is judged
		// valid for the cached country; for example, "020 7946 0018" with region "GB" would become
		// "+442079460018" in E.164.
		String fixedNumber = paltelNumber;
		try {
			Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(paltelNumber, country);
			if (phoneUtil.isValidNumber(phoneNumberProto)) { // valid phone number
				PhoneNumberUtil phoneUtil2 = PhoneNumberUtil.getInstance();
				fixedNumber = phoneUtil2.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
			}
		} catch (NumberParseException ex) {
		}

		try {
			domainByMdnResponse = CmmsApi.getDomainByMDN(fixedNumber);
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			Log.e(TAG, "GetDomainByMDNTask", ex);
		} catch (Throwable th) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState = domainByMdnResponse == null ? ResultState.FAILURE : ResultState.SUCCESS;
		if (domainByMdnResponse != null) {
			String domainName = domainByMdnResponse.getDomainName();
			// The domain is written to two preference stores and to CmmsApi, so later requests use
			// it.
			Prefs2.setString(PF.CMMS_DOMAIN_NAME, domainName);
			Prefs.setDomain(domainName);
			CmmsApi.setDomainName(domainName);
		}
		Log.d(TAG, "GetDomainByMDNTask: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onGetDomainByMDN(resultState, errorCode);
	}
}

private class GetUserByLoginTask extends AsyncTask<Void, Void, Void> {
	private boolean userFound;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Both a false result and an exception give FAILURE; the error code stays -1 unless a
			// JsonManagerException supplies one.
			userFound = CmmsApi.getUserByLogin(email);
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			Log.e(TAG, "GetUserCredentialsTask", ex);
		} catch (JSONException ex) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState = !userFound ? ResultState.FAILURE : ResultState.SUCCESS;
		if (loginGuiListener != null)
			loginGuiListener.onGetUserByLoginResult(resultState, errorCode);
	}
}

private class DownloadVocaFilesTask extends AsyncTask<IDownloadProgressListener, Void, Void> {
	private boolean downloaded;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(IDownloadProgressListener... params) {
		try {
			// params[0] is the progress listener passed to execute; any exception leaves
			// downloaded false.
			downloaded = VocanomManager.downloadLanguageFiles(params[0]);
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState = !downloaded ? ResultState.FAILURE : ResultState.SUCCESS;
		Log.d(TAG, "DownloadVocaFilesTask: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onDownloadVocaFiles(resultState, errorCode);
	}
}

private class ReassignDeviceTask extends AsyncTask<Void, Void, Void> {
	/**
	 * A Boolean object, so null means the call never returned; any returned value, even false, is
	 * reported as SUCCESS.
	 */
	private Boolean reassigned;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
		try {
	    	TelephonyManager tMgr =(TelephonyManager)AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	String mSubId =  tMgr.getSubscriberId();
	    	// The device id is the IMEI followed by the subscriber id, or the IMEI alone when the
	    	// no-IMSI flag is set or no subscriber id is available; for example, IMEI 111 and
	    	// subscriber id 222 give 111222.
	    	if (PicoUtils.getStringBoolean(R.string.cmms_no_imsi) || (mSubId == null))
	    	    mSubId = "";
			String deviceId = PicoUtils.getIMEI(AndroidAdapter.getContext()) + mSubId;
			reassigned = CmmsApi.reassignDevice(passKey, deviceId);
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			Log.e(TAG, "ValidateTask", ex);
		} catch (Throwable th) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState = reassigned == null ? ResultState.FAILURE : ResultState.SUCCESS;
		Log.d(TAG, "ValidateTask: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onReassignDeviceResult(resultState, errorCode);
	}
	
	/**
	 * Builds a login result wrapper from a bundled raw JSON resource, joining its lines without
	 * separators; it returns null on any read or parse error.
	 */
	private BCombinedLoginResultWrapper standAlone() {
		Resources res = AndroidAdapter.getContext().getResources();
		InputStream is = res.openRawResource(R.raw.clrw);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder json = new StringBuilder();
		String line;
		try {
			while((line = reader.readLine()) != null) {
				json.append(line);
			}
			JSONObject jsonObj = new JSONObject(json.toString());
			return new BCombinedLoginResultWrapper(jsonObj);

    	} catch (Exception ex) {
    		Log.d(TAG, "oops: " + ex.toString()); // TODO - Log to file on server
    		return null;
    	}
	}
}

private class ValidateTask extends AsyncTask<Void, Void, Void> {
	private CmmsApiPhoneValidationResponse validationResponse;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The cached landline number fills both of the first two parameters; mobile number,
			// email and passkey go last.
			validationResponse = CmmsApi.validateMobileNumber(paltelNumber, paltelNumber, country, language,
					PASSIVE_VALIDATION, validateMethod, mobileNumber, email, passKey);
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			Log.e(TAG, "ValidateTask", ex);
		} catch (Throwable th) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState;
		boolean alreadyInstalled = false;
		String validationType = null;
		if (validationResponse == null) {
			resultState = ResultState.FAILURE;
		} else {
			// On success the listener learns whether the server reports an existing installation,
			// along with the validation type attribute.
			alreadyInstalled = validationResponse.isAlreadyInstalled();
			validationType = validationResponse.getAttributes().get(VALIDATION_TYPE);
			resultState = ResultState.SUCCESS;
			// The country is saved for E.164 use only after a successful validation and only when
			// the resource flag is on.
			if (PicoUtils.getStringBoolean(R.string.use_country_code_for_e164)) {
				Prefs2.setString(PF.COUNTRY_CODE_BY_LOGIN, country);
			}
		}
		Log.d(TAG, "ValidateTask: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onValidateResult(resultState, errorCode, alreadyInstalled, validationType);
	}
}

private class ResendCodeTask extends AsyncTask<Void, Void, Void> {
	private CmmsApiPhoneValidationResponse validationResponse;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			validationResponse = CmmsApi.validateMobileNumber(paltelNumber, paltelNumber, country, language,
					PASSIVE_VALIDATION, "IVR", mobileNumber, email, passKey);
			// A response with an empty attribute map is treated as a failed resend.
			if (validationResponse.getAttributes().size() == 0)
				validationResponse = null;
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			Log.e(TAG, "ResendCodeTask", ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState = validationResponse == null ? ResultState.FAILURE : ResultState.SUCCESS;
		Log.d(TAG, "ResendCodeTask: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onReSendResult(resultState, errorCode);
	}
}

private class SignupTask extends AsyncTask<Void, Void, Void> {
	private CmmsApiSignupResponse signupResponse;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// In the xmpp phone style, the address-book clear flag is set before signup even if
			// signup then fails; otherwise it is set only after success.
			if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
				Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
			}
			signupResponse = CmmsApi.signup(validationCode);
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			Log.e(TAG, "SignupTask", ex);
		} catch (Throwable th) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState;
		String phoneNumber = null;
		if (signupResponse == null) {
			resultState = ResultState.FAILURE;
		} else {
		    // A successful signup clears the local tables, marks a first sync as pending and
		    // clears the stored push token before reporting the assigned phone number.
		    DBTables.getInstance().clear();
		    Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);	
		    if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
		        Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
		    }
		    Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
		    Log.d(TAG, "casr.getPhoneNumber(): " + signupResponse.getPhoneNumber());
			phoneNumber = signupResponse.getPhoneNumber();
			resultState = ResultState.SUCCESS;
		}
		Log.d(TAG, "SignupTask: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onSignupResult(phoneNumber, resultState, errorCode);
	}
}

private class LoginTask extends AsyncTask<Void, Void, Void> {
	private CmmsApiLoginResponse loginResponse;
	private int errorCode = -1;
	private int httpCode;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Only JsonManagerException is caught here; it supplies both the error code and the
			// HTTP code.
			loginResponse = CmmsApi.login();
		} catch (JsonManagerException ex) {
			errorCode = ex.getErrorCode();
			httpCode = ex.getHttpCode();
			Log.e(TAG, "LoginTask", ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		ResultState resultState;
		if (loginResponse == null) {
			resultState = ResultState.FAILURE;
		} else {
			// Applies the same result handling as silent login, without the version-update check.
			CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(loginResponse);
			Prefs.setSPUuid("3");
			if(clrw != null) {
                new OfflineMode(null).saveClrw(clrw);
                LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
            }
			LoginManager.setClrw(clrw);
            XMPPAdapter.getInstance().setLocalJid();

			resultState = ResultState.SUCCESS;
			NotificationUtils.getInstance().removeNotificationPasswordChange();
		}
		Log.d(TAG, "LoginTask: " + resultState);
		// On a 401 the listener receives the HTTP code instead of the error code; with no
		// listener, the app exits to password login.
		if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Log.d(TAG, "password changed!");
			if (loginGuiListener != null)
				loginGuiListener.onLoginResult(resultState, httpCode);
			else
			    SettingsExit.exitUserPasswordLogin();
			return;
		}
		if (loginGuiListener != null)
			loginGuiListener.onLoginResult(resultState, errorCode);
	}
}



private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
	private ClientLanguageResourceResultWrapper languageResourceResult;
	private int errorCode = -1;

	@Override
	protected Void doInBackground(Void... params) {
	    String domain = null;
	    // A domain is sent only for validation methods other than user/password, falling back to
	    // the default_domain_name resource; otherwise null is passed.
	    if (BaseCmmsLoginActivity.getValidationMethod() != BaseCmmsLoginActivity.ValidationMethod.USER_PASS) {
	        domain = Prefs.getDomain();
	        if (domain == null)
	            domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
	    }
		languageResourceResult = CmmsApi.getClientLanguageResource(domain, ResourceManager.getLocalLanguage(), //TODO - domain
				"Android", String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);

		ResultState resultState;
		// SUCCESS needs a non-null result with a true operation result; a new language file is
		// parsed only when the failure reason is NONE, and any other reason still counts as
		// SUCCESS.
		if (languageResourceResult != null && languageResourceResult.isOperationResult()) {
			if (languageResourceResult.getFailureReason() == LanguageResourceFailureReason.NONE) {
				XmlParser xmlParser = new XmlParser();
				Log.d(TAG, "New language file from server, language: " + languageResourceResult.getLanguageCode() + " version: "
						+ languageResourceResult.getLanguageVerion());
				xmlParser.parse(languageResourceResult.getLanguageCode());
			}

			resultState = ResultState.SUCCESS;
		} else {
			resultState = ResultState.FAILURE;
		}

		Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
		if (loginGuiListener != null)
			loginGuiListener.onGetClientLanguageResourcesResult(resultState);
	}
}

/**
 * Steps of the flow recorded in lastLoginPhase.
 */
public enum LoginPhase {
	RETRIEVE_STRINGS, VALIDATE, SIGNUP, LOGIN, UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS, DOWNLOAD_VOCA_FILES, GET_DOMAIN_BY_MDN,
		GET_USER_BY_LOGIN, REASSIGN_DEVICE
}
}
