/*
 * Runs the login as AsyncTasks whose onPostExecute reports to the single registered listener on
 * the main thread. Only a successful token moves on by itself, into the language strings; the push
 * token and client login phases start only when a caller runs them. The singleton keeps the
 * listener and the last phase started, so a retry resumes where the flow stopped. A listener must
 * be set before any run method, because every task calls it without a null check.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Drives the Bezeq login as a chain of AsyncTasks: token, language strings, client login (clrw)
 * and push token. Each run method records its phase so runLastLoginPhase can retry it.
 */
public class BezeqLoginHandler {

	private static final String TAG = "BezeqLoginHandler";
	private static final String PUSH_TOKEN_TYPE = "Android";

	/**
	 * Created lazily by getInstance; one handler, one listener and one recorded phase serve the
	 * whole process.
	 */
	private static BezeqLoginHandler instance;
	private BezeqLoginGuiListener loginGuiListener;
	/**
	 * Set before each task starts, so a phase that fails stays recorded as the one to retry; null
	 * until the first run.
	 */
	private LoginPhase lastLoginPhase;

	public enum LoginPhase {
		GET_TOKEN, RETRIEVE_STRINGS, UPDATE_PUSH_TOKEN, GET_CLRW
	}

	/**
	 * Synchronized so two threads calling it first cannot each create a handler.
	 */
	public static synchronized BezeqLoginHandler getInstance() {
		if (instance == null) {
			instance = new BezeqLoginHandler();
		}
		return instance;
	}

	/**
	 * Replaces any earlier listener. A task still running reports to whichever listener is set
	 * when it finishes, because onPostExecute reads the field then.
	 */
	public void setPhoneListener(BezeqLoginGuiListener loginGuiListener) {
		this.loginGuiListener = loginGuiListener;
	}

	/**
	 * Runs the phase recorded last again; before any phase, the token.
	 */
	public void runLastLoginPhase() {
		if (lastLoginPhase == null) {
			runGetToken();
			return;
		}
		// GET_TOKEN falls into default, as would any phase without its own case, so the token is
		// fetched again.
		switch (lastLoginPhase) {
		case RETRIEVE_STRINGS:
			runGetClientLanguageResources();
			break;
		case UPDATE_PUSH_TOKEN:
			runUpdatePushToken();
			break;
		case GET_CLRW:
			runGetClrw();
			break;
		default:
			runGetToken();
			break;
		}
	}

	public void runGetToken() {
		lastLoginPhase = LoginPhase.GET_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		// A new task starts even if one for the same phase is still running.
		new GetTokenTask().execute();
	}

	public void runGetClientLanguageResources() {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}

	public void runUpdatePushToken() {
		lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new UpdatePushTokenTask().execute();
	}

	public void runGetClrw() {
		lastLoginPhase = LoginPhase.GET_CLRW;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetClrwTask().execute();
	}

	/**
	 * Reads the failure code of the last CMS error. Any exception, such as a missing error or
	 * reason, gives 0, the code the listener contract uses for unknown.
	 */
	private static int lastCmsErrorCode() {
		try {
			return CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
		} catch (Exception e) {
			return 0;
		}
	}

	private class GetTokenTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return LoginManager.performGetToken();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			loginGuiListener.onGetTokenResult(success ? BezeqLoginGuiListener.ResultState.SUCCESS
					: BezeqLoginGuiListener.ResultState.FAILURE, 0);
			// Only success moves on to the language strings. On failure the phase stays GET_TOKEN,
			// so runLastLoginPhase asks for the token again.
			if (success) {
				runGetClientLanguageResources();
			}
		}
	}

	private class RetrieveStringsTask extends AsyncTask<Void, Void, ClientLanguageResourceResultWrapper> {
		@Override
		protected ClientLanguageResourceResultWrapper doInBackground(Void... params) {
			// With no stored domain, the default domain string resource is used.
			String domain = Prefs.getDomain();
			if (domain == null) {
				domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
			// Asks for the strings of the local language, passing the version of the loaded
			// resources and the XML file name from XmlParser.
			return CmsWrapper.getClientLanguageResource(domain, ResourceManager.getLocalLanguage(), "Android",
					String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName);
		}

		@Override
		protected void onPostExecute(ClientLanguageResourceResultWrapper clrrw) {
			// A true operation result counts as success even when the failure reason is not NONE.
			// The strings are parsed only for NONE, so with any other reason no new strings are
			// loaded.
			if (clrrw != null && clrrw.isOperationResult()) {
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
					new XmlParser().parse(clrrw.getLanguageCode());
				}
				// Unlike the token phase, success here does not start another phase.
				loginGuiListener.onGetClientLanguageResourcesResult(BezeqLoginGuiListener.ResultState.SUCCESS, 0);
			} else {
				loginGuiListener.onGetClientLanguageResourcesResult(BezeqLoginGuiListener.ResultState.FAILURE, lastCmsErrorCode());
			}
		}
	}

	/**
	 * Sends the push token; whether the main screen follows depends on the user being logged in.
	 */
	private class UpdatePushTokenTask extends AsyncTask<Void, Void, BUpdatePushTokenResultWrapper> {
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
		 * so the value is in place for the callback.
		 */
		private boolean fullUpdatePushToken;

		@Override
		protected BUpdatePushTokenResultWrapper doInBackground(Void... params) {
			// True only when a customer id exists, that customer is activated and a client login
			// result is held, for example after runGetClrw stored a result for an activated
			// customer.
			fullUpdatePushToken = Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId())
					&& LoginManager.getClrw() != null;
			// A stored token is used first; Firebase is asked only when none was saved.
			String token = Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN);
			if (token == null) {
				token = FirebaseInstanceId.getInstance().getToken();
			}
			// With no token at all nothing is sent, and onPostExecute reports FAILURE with the
			// last CMS code.
			if (token == null) {
				return null;
			}
			BUpdatePushTokenResultWrapper result = CmsWrapper.updatePushToken(token, PUSH_TOKEN_TYPE);
			// Only a token the server accepted is stored, both in Prefs2 and as the device
			// registration id.
			if (result != null && result.isOperationResult()) {
				Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, token);
				Prefs.setDeviceRegistrationID(token);
			}
			return result;
		}

		@Override
		protected void onPostExecute(BUpdatePushTokenResultWrapper result) {
			// A null result, from a missing token or a failed call, and a false operation result
			// both count as not registered.
			boolean registered = result != null && result.isOperationResult();
			loginGuiListener.onUpdatePushTokenResult(registered ? BezeqLoginGuiListener.ResultState.SUCCESS
					: BezeqLoginGuiListener.ResultState.FAILURE, registered ? 0 : lastCmsErrorCode(), registered,
					fullUpdatePushToken);
		}
	}

	private class GetClrwTask extends AsyncTask<Void, Void, BCombinedLoginResultWrapper> {
		@Override
		protected BCombinedLoginResultWrapper doInBackground(Void... params) {
			// The user identifier is set on CmsWrapper before the combined login call.
			CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
			BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
			if (clrw != null) {
				// A non-null result is saved for offline use and sets the login method. setClrw
				// below is given the result even when it is null.
				new OfflineMode(null).saveClrw(clrw);
				LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
			}
			LoginManager.setClrw(clrw);
			return clrw;
		}

		@Override
		protected void onPostExecute(BCombinedLoginResultWrapper clrw) {
			// A null result means the combined login failed; the listener gets the CMS code and no
			// update.
			if (clrw == null) {
				loginGuiListener.onGetClrwResult(BezeqLoginGuiListener.ResultState.FAILURE, lastCmsErrorCode(), null);
				return;
			}
			// A required update turns the login into a failure: the register state is removed, the
			// app state is set to CLOSED, and the error code carries the update's value so the
			// listener can tell the two kinds apart.
			BezeqLoginActivity.LoginCMSResult update = checkVersionUpdate(clrw);
			if (update != null) {
				NotificationUtils.getInstance().removeRegisterState();
				LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
				loginGuiListener.onGetClrwResult(BezeqLoginGuiListener.ResultState.FAILURE, update.getValue(), update);
				return;
			}
			loginGuiListener.onGetClrwResult(BezeqLoginGuiListener.ResultState.SUCCESS, 0, null);
		}
	}

	/**
	 * An update is told once per version unless it is critical, and only with a link to it.
	 */
	private BezeqLoginActivity.LoginCMSResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
		String link = clrw.getUl();
		String version = clrw.getUvfi();
		// No update is offered unless the server flags one and sends a non-empty link.
		if (!clrw.isUa() || link == null || link.equals("")) {
			return null;
		}
		// Skipped only when this version was already stored, the display flag is off and the
		// update is not critical. For example, a stored version equal to uvfi with the flag false
		// returns null, but the same state with isCu true returns CRITICAL_UPDATE_VERSION.
		if (Prefs.getLastUpdateVersionMsg().equals(version) && !Prefs.getDisplayUpdateVersionMsg() && !clrw.isCu()) {
			return null;
		}
		// The version and flag are stored before returning, so the next check sees this version as
		// already stored.
		Prefs.setDisplayUpdateVersionMsg(true);
		Prefs.setLastUpdateVersionMsg(version);
		// The link is kept in UpdateManager; the returned result carries only the kind of update.
		UpdateManager.getInstance().setUpdateVersionLink(link);
		return clrw.isCu() ? BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION
				: BezeqLoginActivity.LoginCMSResult.UPDATE_VERSION;
	}
}
