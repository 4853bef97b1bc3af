package com.oblezo.android.pico.genericlogin;

import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

public class LoginHandler {

    private static final String TAG = "LoginHandler";

    private static LoginHandler instance;
    /**
     * The user name and password, in case to activate or authenticate.
     */
    private String userName;
    private String password;
    private LoginPhase lastLoginPhase;

    private boolean bypassAuthenticate = false;
    private boolean newDomainflag = false;

    public static enum LoginPhase {
        GET_TOKEN,           //Get token from the configuration service to get the client data
        RETRIEVE_STRINGS,    //Retrieve the client data according to token from the configuration service
        AUTHENTICATE_USER,    //Validate the user credential
        ACTIVATE_USER,          //In case that it is the first login, activate the user
        GET_CLRW,                  //Get client login result wrapper
        UPDATE_PUSH_TOKEN, //Update the token in the Notification service
    }

    private LoginGuiListener loginGuiListener;

    public static synchronized LoginHandler getInstance() {
        if (instance == null) {
            instance = new LoginHandler();
        }
        return instance;
    }

    public void setPhoneListener(LoginGuiListener loginGuiListener) {
        this.loginGuiListener = loginGuiListener;
    }

    public LoginHandler() {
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

    /**
     * Execute the GET TOKEN phase with it`s own thread.
     */
    public void runGetToken() {
        // Every run method records its phase first, so getLastLoginPhase shows the step in
        // progress even before its task finishes.
        lastLoginPhase = LoginPhase.GET_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    	new GetTokenTask().execute();
   
    }

    /**
     * Execute the RETRIEVE STRINGS with it`s own thread.
     */
    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        
        new RetrieveStringsTask().execute();
    }

    public void runAuthenticateUser() {
        lastLoginPhase = LoginPhase.AUTHENTICATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new AuthenticateUserTask().execute();
    }
    public void runActivateUser() {
        lastLoginPhase = LoginPhase.ACTIVATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new ActivateUserTask().execute();
    }
    public void runGetClrw() {
        lastLoginPhase = LoginPhase.GET_CLRW;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetClrwTask().execute();
    }

    /**
     * AsyncTask to execute the Get token method in the service and save the response in the static Login matter.
     * This phase listen when the GUI attached and callback the result.
     */
    private class GetTokenTask extends AsyncTask<Void, Void, Void> {

        private boolean success = false;

        @Override
        protected Void doInBackground(Void... params) {
            success = LoginManager.performGetToken();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only success moves on to the next phase; on failure the chain stops at GET_TOKEN.
            LoginGuiListener.ResultState resultState = success ? LoginGuiListener.ResultState.SUCCESS : LoginGuiListener.ResultState.FAILURE;
            loginGuiListener.onGetTokenResult(resultState, 0);

            if (success) {
                runGetClientLanguageResources();
            }
        }
    }

    /**
     * AsyncTask to execute the Retrieve strings method in the service and save the response in the wrapper to parse when needed.
     * This phase listen when the GUI attached and callback the result.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ClientLanguageResourceResultWrapper clrrw;

        @Override
        protected Void doInBackground(Void... arg) {
            String domain = Prefs.getDomain();
            if(domain == null) domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            int version;
            // A new domain forces version -1 so the server sends the full language file instead of
            // comparing against resources from the old domain. The flag is cleared so only this
            // one fetch is forced.
            if (newDomainflag){
                version = -1;
                newDomainflag = false;
            } else {
                //TODO: Check if this is neeeded anymore.
                version = ResourceManager.getInstance().getVersion();
            }
            clrrw = CmsWrapper.getClientLanguageResource(domain,
                    ResourceManager.getInstance().getLanguageID(), "Android", String.valueOf(version), XmlParser.xmlfileName);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (clrrw != null && clrrw.isOperationResult()) {
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    //Handle it:
                    XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                }
                loginGuiListener.onGetClientLanguageResourcesResult(LoginGuiListener.ResultState.SUCCESS, 0);
                // Reached after a domain switch; the authenticate call already succeeded, so the
                // flow continues straight to activation or the client login.
                if (bypassAuthenticate) { /*assumes that the GUI is still not bothered about the result.*/
                    bypassAuthenticate = false;
                    onAuthenticateUserTaskSuccess();
                }
                else if (Prefs.getRememberMe() && (null != Prefs.getUsername())) {
                    LoginHandler.getInstance().setUserName(Prefs.getUsername());
                    LoginHandler.getInstance().runAuthenticateUser();
                }
            } else {
                bypassAuthenticate = false;
                loginGuiListener.onGetClientLanguageResourcesResult(LoginGuiListener.ResultState.FAILURE, 0);
            }
        }
    }

    /**
     * AsyncTask to execute the Authenticate user method in the service and save the response in the static Login matter.
     * This phase listen when the GUI attached and callback the result.
     */
    private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {

        BAuthenticateResultWrapper arw = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Keeps the previous customer id before it is cleared below, so the last activated
            // user can still be looked up.
            Prefs.setLastCustomerId(Prefs.getCustomerId()); // To save the last activated user.
            // A remembered, previously logged-in user authenticates with username and domain only;
            // otherwise the typed credentials are sent. The customer id is cleared in both
            // branches and only set again in onPostExecute once a result exists.
            if (Prefs.getRememberMe() && Prefs.getCustomerId() != null) {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
            } else {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.firstAuthenticate(userName.toLowerCase(), password, Prefs.getDomain());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // Built from the in-memory userName, which for a remembered user is the value set from
            // Prefs just before this task started.
            String customerId = userName + "@" + Prefs.getDomain();
            // A null result means the call itself failed. The error code falls back to 0 if no
            // last CMS error or failure reason can be read.
            if(arw == null){
                int cmsErrorCode = 0;
                try {
                    cmsErrorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                }catch (Exception e){}
                loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.FAILURE, cmsErrorCode);
            }else{
                Prefs.setCustomerId(customerId);
                if (arw.isOperationResult()) {
                    // If the stored resources belong to another domain than the one just
                    // authenticated (the default domain when none is set, as the strings step
                    // asks), strings are fetched again for the new domain, and the
                    // authenticate step is skipped on the way back through bypassAuthenticate.
                    String domain = Prefs.getDomain() != null ? Prefs.getDomain() : AndroidAdapter.getContext().getString(R.string.default_domain_name);
                    if (ResourceManager.getInstance().getCurrentSto().getDomainID().equals(domain)){
                        onAuthenticateUserTaskSuccess();
                    } else {
                        newDomainflag = true;
                        bypassAuthenticate = true;
                        runGetClientLanguageResources();
                    }
                } else {
                    // Only a changed password leads on to activation; any other failure reason
                    // ends the chain and is reported to the GUI.
                    if (arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
                        Prefs.setActivated(customerId, false);
                        runActivateUser();
                    } else {
                        loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.FAILURE, arw.getFailureReason().getCode());
                    }
                }
            }
        }
    }

    private void onAuthenticateUserTaskSuccess() {
        String customerId = userName + "@" + Prefs.getDomain();
        // Activation is skipped only when the user is both marked activated and has a stored UUID;
        // either one missing sends the user back through activation or the terms screen.
        if (Prefs.isActivated(customerId) && Prefs.getUUID(customerId) != null){
            Prefs.setSPUuid(Prefs.getUUID(customerId));
            loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.SUCCESS, 0);
            runGetClrw(); /**If the user is activated and does have an SPUID continue to the get CRLW.*/
        } else {
            // Terms approval is looked up under the customer id in Prefs, set earlier in
            // AuthenticateUserTask, not under the id built above.
            if(Prefs.isTAndCApproved(Prefs.getCustomerId()) == true) {
                runActivateUser(); /*If we got here means that full-filled T&C*/
            } else {
                 /*If we got here means that T&C need to approved*/
                loginGuiListener.openTCScreen();
            }
        }
    }

    /**
     * AsyncTask to execute the Activate user method in the service.
     * This phase listen when the GUI attached and callback the result.
     */
    private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

        BActivateResultWrapperV2 arw = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Activation always uses the typed password; the username is lowercased the same way
            // as in firstAuthenticate.
            arw = CmsWrapper.activateV2(userName.toLowerCase(), password, Prefs.getDomain(),"-1");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(arw == null){
                int cmsErrorCode = 0;
                try {
                    cmsErrorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                }catch (Exception e){}
                loginGuiListener.onActivateResult(LoginGuiListener.ResultState.FAILURE, cmsErrorCode);
            }else if (arw.isOperationResult()) {
                // The id, activation flag and UUID are saved before runGetClrw, because
                // GetClrwTask reads the SP UUID from Prefs.
                Prefs.setCustomerId(userName + "@" + Prefs.getDomain());
                Prefs.setActivated(Prefs.getCustomerId(), true);
                Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
                Prefs.setSPUuid(arw.getUniqueUserIdentifier());
                loginGuiListener.onActivateResult(LoginGuiListener.ResultState.SUCCESS, 0);
                runGetClrw();
            } else {
                loginGuiListener.onActivateResult(LoginGuiListener.ResultState.FAILURE, 0);
            }
        }
    }

    /**
     * AsyncTask to execute the GET CLRW method in the service and save the response in the current CLRW.
     * This phase listen when the GUI attached and callback the result.
     */
    private class GetClrwTask extends AsyncTask<Void, Void, Void> {

        BCombinedLoginResultWrapper clrw = null;

        @Override
        protected Void doInBackground(Void... arg) {
            // The SP UUID must be set before the combined login call, which identifies the user by
            // it.
            CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
            clrw = CmsWrapper.combinedLogin();
            // Only a non-null result is saved for offline use and marks the login method; setClrw
            // is called either way, so a failure leaves null stored.
            if (clrw != null) {
                OfflineMode offlineManager = new OfflineMode(null);
                offlineManager.saveClrw(clrw);
                LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
            }
            LoginManager.setClrw(clrw);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if(clrw == null){
                int cmsErrorCode = 0;
                try {
                    cmsErrorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                }catch (Exception e){}
                loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.FAILURE, cmsErrorCode, null);
            }else{
                // An update prompt is reported as FAILURE together with the update result, after
                // clearing the push registration state and marking the app closed.
                UPCLoginActivity.LoginResult checkVersionUpdate = checkVersionUpdate(clrw);
                if (checkVersionUpdate != null) {
                    NotificationUtils.getInstance().removeRegisterState();
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                    loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.FAILURE, 0, checkVersionUpdate);
                    return;
                }
                loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.SUCCESS, 0, null);
            }
        }
    }

    /**
 * This method check if there is a version update
 *
 * @param clrw
 *            current clrw
 * @return the update result, or null if no update message is needed
 */
private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {

    boolean isCriticalUpdate = clrw.isCu();
    boolean isUpdateAvailable = clrw.isUa();
    String updateVersionLink = clrw.getUl();
    String updateVersionFullIdentifier = clrw.getUvfi();

    // No prompt when no update is offered, or when this exact version was already announced, the
    // message flag is off and the update is not critical. A critical update is therefore announced
    // on every login.
    if (isUpdateAvailable == false || (Prefs.getLastUpdateVersionMsg().equals(updateVersionFullIdentifier) && Prefs.getDisplayUpdateVersionMsg() == false && isCriticalUpdate == false))
        return null;

    // An update with an empty or null link yields no prompt, even if critical, because there is
    // nothing to open.
    if (updateVersionLink != null && !updateVersionLink.equals("")) {
        Prefs.setDisplayUpdateVersionMsg(true);
        Prefs.setLastUpdateVersionMsg(updateVersionFullIdentifier);
        UpdateManager.getInstance().setUpdateVersionLink(updateVersionLink);

        if (isCriticalUpdate) {
            // case critical update available
            return UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION;
        }
        return UPCLoginActivity.LoginResult.UPDATE_VERSION;
    } else {
        return null;
    }
}
 
}
