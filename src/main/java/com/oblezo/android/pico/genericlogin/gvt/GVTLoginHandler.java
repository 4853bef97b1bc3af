/*
 * Runs the login as a chain of background tasks that talk to the CMS service and report each
 * outcome to one GUI listener. Each run method first records its phase in lastLoginPhase and then
 * starts a fresh AsyncTask. The task's doInBackground makes the server call, and its onPostExecute
 * reports to the listener on the main thread and may start the next phase. A successful token
 * fetch leads to the language strings. A successful combined login leads to number manipulation
 * (unless that setting is DISABLED) and then to the push token, or straight to the push token.
 * Validate, activate and user-data updates only report their result. The listener must be set
 * before any task completes, because every onPostExecute calls it without a null check.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationParser;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Used as a process-wide singleton; the credentials, listener and last phase set here are seen by
 * every caller of getInstance.
 */
public class GVTLoginHandler {
	private static final String TAG = "LoginHandler";
	private boolean bypassAuthenticate = false;
	private String userName;
	private String password;
	private GVTLoginGuiListener loginGuiListener;
	private static GVTLoginHandler instance = null;
	/**
	 * Written by each run method before its task starts, so it names the phase in progress or the
	 * last one started, whether or not that phase succeeded.
	 */
	private LoginPhase lastLoginPhase;

	/**
	 * Synchronized so that concurrent first calls cannot build two instances with separate state.
	 */
	public static synchronized GVTLoginHandler getInstance() {
		if (instance == null) {
			instance = new GVTLoginHandler();
		}

		return instance;
	}

	public void setPhoneListener(GVTLoginGuiListener loginGuiListener) {
		this.loginGuiListener = loginGuiListener;
	}

	public GVTLoginGuiListener getPhoneListener() {
		return loginGuiListener;
	}

	/**
	 * Replays the recorded phase, for example after a failure shown to the user. lastLoginPhase
	 * must be non-null here, because a switch on a null enum throws NullPointerException.
	 */
	public void runLastLoginPhase() {
		switch (lastLoginPhase) {
		case ACTIVATE_USER:
			runActivateUser();
			break;

		case GET_CLRW:
			runGetClrw();
			break;

		case GET_TOKEN:
			runGetToken();
			break;

		case PORTAL_WEBPAGE:
			// The portal screen is opened directly rather than through a run method, so
			// lastLoginPhase stays PORTAL_WEBPAGE.
			Intent rt = new Intent(AndroidAdapter.getContext(),
					GVTPortalActivity.class);
			AndroidAdapter.getContext().startActivity(rt);
			
			break;

		case RETRIEVE_STRINGS:
			runGetClientLanguageResources();
			break;
		
		case NUMBER_MANIPULATION:
			runRetrieveNumberManipulationLogicTask();
			break;
			
		case UPDATE_PUSH_TOKEN:
			runUpdatePushToken();
			break;
			
		case VALIDATE_USER:
			runValidateUser();
			break;
			
		case UPDATE_USER_DATA:
			runUpdateUserData();
			break;

		default:
			runGetToken();
 
			break;
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public LoginPhase getLastLoginPhase() {
		return lastLoginPhase;
	}

	public void setLastLoginPhase(LoginPhase lastLoginPhase) {
		this.lastLoginPhase = lastLoginPhase;
	}

	/**
	 * A new task object is built on every call because an AsyncTask instance can execute only
	 * once; the same holds for the other run methods.
	 */
	public void runGetToken() {
		this.lastLoginPhase = LoginPhase.GET_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetTokenTask().execute();
	}

	public void runGetClientLanguageResources() {
		this.lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}
	
	public void runRetrieveNumberManipulationLogicTask() {
		this.lastLoginPhase = LoginPhase.NUMBER_MANIPULATION;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveNumberManipulationLogicTask().execute();	
	}	

	public void runValidateUser() {
		this.lastLoginPhase = LoginPhase.VALIDATE_USER;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new ValidateUserTask().execute();
	}

	public void runActivateUser() {
		this.lastLoginPhase = LoginPhase.ACTIVATE_USER;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new ActivateUserTask().execute();
	}
	/**
	 * Sends the contact data the user gave after activation; the screen goes on to the CLRW.
	 */
	public void runUpdateUserData() {
		this.lastLoginPhase = LoginPhase.UPDATE_USER_DATA;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new UpdateUserDataTask().execute();
	}
	
	/**
	 * Sends the push token. Both the number manipulation path and the path that skips it end
	 * here.
	 */
	public void runUpdatePushToken() {
		this.lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new UpdatePushTokenTask().execute();
	}
	public void runGetClrw() {
		this.lastLoginPhase = LoginPhase.GET_CLRW;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetClrwTask().execute();
	}

	/**
	 * success is written on the background thread and read in onPostExecute; AsyncTask runs these
	 * in that order, so the flag is set before it is read.
	 */
	private class GetTokenTask extends AsyncTask<Void, Void, Void> {
		private boolean success = false;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			GVTLoginGuiListener.ResultState resultState;

			if (success) {
				resultState = GVTLoginGuiListener.ResultState.SUCCESS;
			} else {
				resultState = GVTLoginGuiListener.ResultState.FAILURE;
			}

			// The listener is told first, with error code 0 whatever the outcome; only on success
			// does the chain move on to the language resources.
			loginGuiListener.onGetTokenResult(resultState, 0);
			
			if(success) {
				runGetClientLanguageResources();
			}
	
		}

		@Override
		protected Void doInBackground(Void... args) {
			success = LoginManager.performGetToken();
			return null;
		}

	}
	
	/**
	 * Always ends by starting the push-token step, so a failure here does not stop the rest of the
	 * login.
	 */
	private class RetrieveNumberManipulationLogicTask extends AsyncTask<Void, Void, Void> {
		private NumberManipulationResourceResultWrapper clrrw;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// If the operation succeeds but the failure reason is not NONE, SUCCESS is still
			// reported and the number manipulation file is not parsed.
			if(clrrw != null && clrrw.isOperationResult()){
				if(clrrw.getFailureReason() == LanguageResourceFailureReason.NONE){
					XmlNumberManipulationParser xmlparser = new XmlNumberManipulationParser();
					Log.d(TAG, "New number manipulation file from server: " + "  version: " + clrrw.getLanguageVerion());
					xmlparser.parse();
				}
				loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}else{
				loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
			}
			runUpdatePushToken();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// When no domain is stored, the default_domain_name resource string is used;
			// RetrieveStringsTask applies the same fallback.
			String domain = Prefs.getDomain();

			if (domain == null) {
				domain = AndroidAdapter.getContext().getString(
						R.string.default_domain_name);
			}
			// The currently loaded version is sent, or -1 when nothing is loaded; a loaded version
			// 3 is sent as "3".
			int version = -1;
			if(NumberManipulationManager.getInstance().numberManipulationObject != null){
				version =  NumberManipulationManager.getInstance().numberManipulationObject.version;
			}
			clrrw = CmsWrapper.getNumberManipulationResource(domain, String.valueOf(version), XmlNumberManipulationParser.xmlfileName);
			Log.d(TAG, "clrrw: " + clrrw);

			return null;
		}
		
	}

	/**
	 * Last step of the token chain: it reports to the listener and starts no further phase.
	 */
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
		private ClientLanguageResourceResultWrapper clrrw;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (clrrw != null && clrrw.isOperationResult()) {			
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
					XmlParser xmlparser = new XmlParser();
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode()
								+ " version: " + clrrw.getLanguageVerion());					
					// Parsing happens only when the reason is NONE, and it uses the language code
					// that the server returned, not the local one that was sent.
					xmlparser.parse(clrrw.getLanguageCode());
				}			
				loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			} else {
				loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String domain = Prefs.getDomain();

			if (domain == null) {
				domain = AndroidAdapter.getContext().getString(
						R.string.default_domain_name);
			}
			
			// Sends the local language, the platform "Android", the current resource version as a
			// string and the resource file name.
			clrrw = CmsWrapper.getClientLanguageResource(domain, ResourceManager.getLocalLanguage(), "Android", 
					String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName);

			return null;
		}

	}

	private class ValidateUserTask extends AsyncTask<Void, Void, Void> {
		ValidateUserResultWrapper vurw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Null means the call failed or never ran; a missing or empty access token leaves vurw
			// null. The error code stays 0 if there is no last CMS error. The second
			// getLastErrorFromCMS call passes a null reason when there is no last error.
			if (vurw == null) {
				int errorCode = 0;

				try {
					errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason()
							.getCode();
				} catch (Exception e) {
				}

				loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, errorCode, null, 
						CmsWrapper.getLastErrorFromCMS() != null ? CmsWrapper.getLastErrorFromCMS().getFailureReason() : null,-1);
			}else if(vurw.isOperationResult()) {
				// The error code is 0, the reason is NONE and the gec argument is -1; only this
				// branch passes the mobile numbers.
				loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, vurw.getMobileNumbers(), OperationFailureReasons.NONE, -1);
			}else{
				// Here both the code and the reason come from the result itself rather than from
				// the last CMS error, and its gec is passed on.
				loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, vurw.getFailureReason()
						.getCode(), null, vurw.getFailureReason(), vurw.getGec());
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String accessToken = Prefs.getAccessToken();			
			// The stored customer id is cleared before validation and is set again only by a
			// successful activation.
			if(accessToken != null && !accessToken.equals("")){				
				Prefs.setCustomerId(null);
				vurw = CmsWrapper.validateUser(accessToken);
			}	
			return null;
		}

	}

	private class ActivateUserTask extends AsyncTask<Void, Void, Void> {
		BActivateResultWrapperV3 arw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (arw == null) {
				int errorCode = 0;

				try {
					errorCode = CmsWrapper.getLastErrorFromCMS()
							.getFailureReason().getCode();
				} catch (Exception e) {
				}

				loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE,
						errorCode);
			} else if (arw.isOperationResult()) {
				
				// The customer id must be set first, because the next two lines key the activation
				// flag and the UUID by it. The same UUID is also kept as the SP uuid, which
				// GetClrwTask later sends before the combined login.
				Prefs.setCustomerId(Prefs.getLoginPhoneNumber());				
				Prefs.setActivated(Prefs.getCustomerId(), true);
				Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
				Prefs.setSPUuid(arw.getUniqueUserIdentifier());
				loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			} else {
				// A result that exists but reports failure gives error code 0; only a null result
				// looks up the last CMS error.
				loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			arw = CmsWrapper.activate(Prefs.getLoginPhoneNumber());
			return null;
		}

	}
	
	/**
	 * Final step of the combined-login chain; it starts no further phase.
	 */
	private class UpdatePushTokenTask extends AsyncTask<Void, Void, BUpdatePushTokenResultWrapper> {

		@Override
		protected BUpdatePushTokenResultWrapper doInBackground(Void... params) {
			String token = FirebaseInstanceId.getInstance().getToken();
			// When Firebase has no token yet, no server call is made and the null result is
			// reported as FAILURE.
			return token == null ? null : CmsWrapper.updatePushToken(token, "Android");
		}

		@Override
		protected void onPostExecute(BUpdatePushTokenResultWrapper result) {
			boolean registered = result != null && result.isOperationResult();
			// The error code is always 0; the third argument repeats the success flag.
			loginGuiListener.onUpdatePushTokenResult(registered ? GVTLoginGuiListener.ResultState.SUCCESS
					: GVTLoginGuiListener.ResultState.FAILURE, 0, registered);
		}
	}

	private class UpdateUserDataTask extends AsyncTask<Void, Void, UpdateUserResultWrapper> {

		@Override
		protected UpdateUserResultWrapper doInBackground(Void... params) {
			// Sends the current customer id together with the email and phone number stored in
			// Prefs2.
			return CmsWrapper.updateUserData(Prefs.getCustomerId(), Prefs2.getString(Prefs2.PF.GVT_USER_DATA_EMAIL),
					Prefs2.getString(Prefs2.PF.GVT_USER_DATA_PHONENUMBER));
		}

		@Override
		protected void onPostExecute(UpdateUserResultWrapper result) {
			int errorCode = 0;
			// The last CMS error is consulted only for a null result; a non-null failed result is
			// reported with code 0.
			if (result == null) {
				try {
					errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
				}
			}
			loginGuiListener.onUpdateUserDataResult(result != null && result.isOperationResult()
					? GVTLoginGuiListener.ResultState.SUCCESS : GVTLoginGuiListener.ResultState.FAILURE, errorCode);
		}
	}

	/**
	 * On success the chain goes on to number manipulation or straight to the push token; a failure
	 * or a required app update ends it.
	 */
	private class GetClrwTask extends AsyncTask<Void, Void, Void> {
		BCombinedLoginResultWrapper clrw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			

			if(clrw == null){
				int errorCode = 0;
				try {
					errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
				}
				loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, errorCode, null);
			} else{
				// The update check runs before success is reported. If an update is required, the
				// notification register state is cleared, the app state is set to CLOSED and the
				// update kind is passed with FAILURE, so no later phase runs.
				UPCLoginActivity.LoginResult loginResult= checkVersionUpdate(clrw);
				if(loginResult != null) {
					NotificationUtils.getInstance().removeRegisterState();					
					LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
					loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, 0, loginResult);
					return;
				}		

				loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, null);

				// The CMS attribute is read from the new result, then the previous one is restored
				BCombinedLoginResultWrapper clrwOld = LoginManager.getClrw();	
				LoginManager.setClrw(clrw);

				Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));								
				LoginManager.setClrw(clrwOld);
				// Any setting other than DISABLED leads to the number manipulation step.
				if(numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED){
					runRetrieveNumberManipulationLogicTask();			
				} 
			
				else{
					runUpdatePushToken();
				}
			
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The SP uuid stored at activation must be set before the combined login call.
			CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
			clrw = CmsWrapper.combinedLogin();
			
			// Only a non-null result is saved for offline use and marks the login method. setClrw
			// below runs even on null, so a failed call replaces the previous result with null.
			if (clrw != null) {		
				new OfflineMode(null).saveClrw(clrw);
				LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
			}
			LoginManager.setClrw(clrw);
			
			return null;
		}

	}
	
	/**
	 * Returns an update result only when ua is true, the link ul is non-empty, and at least one of
	 * these holds: the stored message id differs from uvfi, the display flag is already set, or cu
	 * is true. For example, with ua true, cu false, uvfi equal to the stored id, the flag false
	 * and a link present, it returns null. A non-null return also persists the flag, uvfi and the
	 * link.
	 */
	private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {				
		
		boolean cu = clrw.isCu();
		boolean ua = clrw.isUa();
		String ul = clrw.getUl();
		String uvfi = clrw.getUvfi(); 
		
		if(ua && (!Prefs.getLastUpdateVersionMsg().equals(uvfi) || Prefs.getDisplayUpdateVersionMsg()|| cu )&& (ul!= null && !ul.equals(""))){
			// Nothing in this class clears this flag, so once it is set, each later login with ua
			// true and a link reports the update again.
			Prefs.setDisplayUpdateVersionMsg(true);
			Prefs.setLastUpdateVersionMsg(uvfi);
			UpdateManager.getInstance().setUpdateVersionLink(ul);
			// cu chooses the critical variant; otherwise the plain update result is returned.
			if(cu){
				return UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION;
			} else {
				return UPCLoginActivity.LoginResult.UPDATE_VERSION;
			}
		}
		return null;
	}

	/**
	 * The order of the constants plays no part in the flow; runLastLoginPhase dispatches by name,
	 * and the chain order comes from the onPostExecute calls.
	 */
	public enum LoginPhase {
		GET_TOKEN, RETRIEVE_STRINGS,NUMBER_MANIPULATION,PORTAL_WEBPAGE, VALIDATE_USER, ACTIVATE_USER, UPDATE_USER_DATA, UPDATE_PUSH_TOKEN, GET_CLRW;
	}

}
