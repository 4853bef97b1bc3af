/*
 * Runs a staged login against a remote account service from one process-wide instance, with each
 * stage done by an AsyncTask that makes its network calls in the background and reports to an
 * optional GUI listener on the main thread. The run methods record the current phase, store any
 * shared input such as the device id, and start the matching task. The stages are fetching
 * language strings, fetching credentials by device id, a username and password login that
 * reassigns the device, and the full login. The full login updates stored preferences, caches the
 * login result and checks for an app update. The silent login does the language fetch and the
 * login in one task and handles failure itself when no listener is set, either by opening the
 * login screen or by exiting to password login on HTTP 401.
 */
package com.oblezo.android.pico.peerless;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * Holds at most one listener. Each task reads it in onPostExecute rather than when the task
 * starts, so whichever listener is set when the work finishes gets the result.
 */
public class PeerlessLoginHandler {
    private static final String TAG = "PeerlessLoginHandler";
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static PeerlessLoginHandler instance;
    private PeerlessLoginGuiListener loginGuiListener;

    /**
     * Written and logged by the run methods only; runSilentLogin leaves it unchanged.
     */
    private LoginPhase lastLoginPhase;
    /**
     * Set by runGetUserCredentials and runSilentLogin and read by GetUserCredentialsTask in the
     * background, so a later call made before that task runs changes the id it sends.
     */
    private String imei;
    private String pushToken;

    /**
     * Set true at the start of the silent task's background work and set false in its
     * onPostExecute once the HTTP 401 check has passed.
     */
    private boolean silent;

    /**
     * Synchronized on the class so two threads making the first call cannot each create an
     * instance.
     */
    public static synchronized PeerlessLoginHandler getInstance() {
        if (instance == null) {
            instance = new PeerlessLoginHandler();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private PeerlessLoginHandler() {

    }

    /**
     * May be null; every task checks for null before calling it.
     */
    public void setLoginGuiListener(PeerlessLoginGuiListener listener) {
        this.loginGuiListener = listener;
    }

    public boolean isSilent() {
        return silent;
    }

    private void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * AsyncTask.execute must be called from the main thread. Each run method builds a new task,
     * because an AsyncTask instance can only be executed once.
     */
    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveStringsTask().execute();
    }

    /**
     * The id goes into the shared field rather than the task, and the task reads it back in
     * doInBackground.
     */
    public void runGetUserCredentials(String imei) {
        lastLoginPhase = LoginPhase.GET_USER_CREDANTIALS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        this.imei = imei;
        new GetUserCredentialsTask().execute();
    }

    /**
     * Unlike the credentials stage, the username and password are copied into the task itself, so
     * later calls cannot change them.
     */
    public void runGetUserByLogin(String username, String password) {
        lastLoginPhase = LoginPhase.GET_USER_BY_LOGIN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetUserByLoginTask(username, password).execute();
    }

    public void runLogin() {
        lastLoginPhase = LoginPhase.LOGIN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new LoginTask().execute();
    }

    /**
     * Stores the id in the same field that runGetUserCredentials uses.
     */
    public void runSilentLogin(String uuid) {
        Log.d(TAG, "LoginPhase: silent login");
        this.imei = uuid;
        new SilentLoginTask().execute();
    }

    /**
     * Returns CRITICAL_UPDATE_VERSION or UPDATE_VERSION when the result reports an available
     * update that should be shown, and null otherwise. Prefs.getLastUpdateVersionMsg must not
     * return null, because equals is called on it.
     */
    public static BezeqLoginActivity.LoginCMSResult checkVersionUpdate(BCombinedLoginResultWrapper clr) {
        boolean criticalUpdate = clr.isCu();
        boolean updateAvailable = clr.isUa();
        String updateLink = clr.getUl();
        String updateVersionName = clr.getUvfi();

        Log.d(TAG, "updateAvailable: " + updateAvailable);
        Log.d(TAG, "updateLink: " + updateLink);
        Log.d(TAG, "updateVersionName: " + updateVersionName);

        if (updateAvailable) {
            // Shows the update when the offered version differs from the last one recorded, when
            // the display flag is already set, or when the update is critical. Example: the stored
            // version is "5", the server offers "5", the flag is false and the update is not
            // critical, so all three tests fail and null is returned. If the server offered "6",
            // the first test would pass.
            if (!Prefs.getLastUpdateVersionMsg().equals(updateVersionName) ||
                    Prefs.getDisplayUpdateVersionMsg() || criticalUpdate) {
                Log.d(TAG, "update available");
                // Sets the flag and records the version before returning. Once any version has
                // passed, the flag stays true, so later calls return an update result again until
                // other code clears the flag.
                Prefs.setDisplayUpdateVersionMsg(true);
                Prefs.setLastUpdateVersionMsg(updateVersionName);
                UpdateManager.getInstance().setUpdateVersionLink(updateLink);
                if (criticalUpdate) {
                    return BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                } else {
                    return BezeqLoginActivity.LoginCMSResult.UPDATE_VERSION;
                }
            }

        }
        // Reached when no update is offered, or when the same non-critical version was already
        // recorded and the display flag is off.
        return null;
    }

    /**
     * Phases recorded in lastLoginPhase for logging by the run methods.
     */
    public enum LoginPhase {
        RETRIEVE_STRINGS,
        GET_USER_CREDANTIALS,
        GET_USER_BY_LOGIN,
        LOGIN,
        UPDATE_PUSH_TOKEN,
        CHECK_ADDRESS_BOOK_RECORDS,
    }

    /**
     * Fetches the language resource file and reports SUCCESS or FAILURE through
     * onGetClientLanguageResourcesResult.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ClientLanguageResourceResultWrapper clrrw;
        private int errorCode = -1;

        @Override
        protected Void doInBackground(Void... voids) {
            // Asks for the resource in ResourceManager's current language id, passing the current
            // resource version as a string along with the XML file name.
            clrrw = CmmsApi.getClientLanguageResource(
                    null,
                    ResourceManager.getInstance().getLanguageID(),
                    "Android",
                    String.valueOf(ResourceManager.getInstance().getVersion()),
                    XmlParser.xmlfileName,
                    true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PeerlessLoginGuiListener.ResultState resultState;

            // FAILURE covers both a null wrapper and a wrapper whose operation result is false.
            if (clrrw == null || !clrrw.isOperationResult()) {
                resultState = PeerlessLoginGuiListener.ResultState.FAILURE;

            } else {
                // A new file is parsed only when the failure reason is NONE. Any other reason
                // skips parsing but still reports SUCCESS, because the call itself succeeded.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser parser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " +
                            clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    parser.parse(clrrw.getLanguageCode());
                }
                resultState = PeerlessLoginGuiListener.ResultState.SUCCESS;

            }
            Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
            if (loginGuiListener != null) {
                loginGuiListener.onGetClientLanguageResourcesResult(resultState);
            }
        }
    }

    /**
     * Looks up user credentials for the stored device id and reports the outcome through
     * onGetUserCredantials.
     */
    private class GetUserCredentialsTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        private boolean res;

        @Override
        protected Void doInBackground(Void... args0) {
            try {
                // res stays false when either exception is thrown, which makes the result FAILURE.
                // errorCode changes from -1 only for JsonManagerException.
                res = CmmsApi.getUserCredentials(imei);

            } catch (JsonManagerException ex) {
                errorCode = ex.getErrorCode();
                Log.e(TAG, "GetUserCredentialsTask", ex);

            } catch (JSONException ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // SUCCESS exactly when getUserCredentials returned true.
            PeerlessLoginGuiListener.ResultState resultState = !res ? PeerlessLoginGuiListener.ResultState.FAILURE :
                    PeerlessLoginGuiListener.ResultState.SUCCESS;

            if (loginGuiListener != null) {
                // errorCode is -1 unless a JsonManagerException supplied a code, including on
                // success.
                loginGuiListener.onGetUserCredantials(resultState, errorCode);

            }
        }
    }

    /**
     * Logs in with a username and password and then reassigns the device to a freshly built device
     * id. Only the reassignment's return value decides the result.
     */
    private class GetUserByLoginTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        private boolean res;

        private String username;
        private String password;

        public GetUserByLoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... args0) {
            try {
                // The return value is ignored. A JsonManagerException thrown here skips the
                // reassignment and leaves res false.
                CmmsApi.getUserByLogin(username, password);
                String imsi;
                // The subscriber id comes from the telephony service and may be null, for example
                // when no SIM is present.
                TelephonyManager manager = (TelephonyManager) AndroidAdapter.getContext().
                        getSystemService(Context.TELEPHONY_SERVICE);
                String sub = manager.getSubscriberId();

                // The subscriber id is dropped when the cmms_no_imsi resource flag is true or no
                // id is available. Example: with IMEI 111 and subscriber id 222 the uuid is
                // 111222; with the flag set or no SIM it is 111.
                if (PicoUtils.getStringBoolean(R.string.cmms_no_imsi) || sub == null) {
                    imsi = "";

                } else {
                    imsi = sub;
                }
                String uuid = PicoUtils.getIMEI(AndroidAdapter.getContext()) + imsi;
                // The password is sent together with the combined id, and the returned boolean
                // becomes the task result.
                res = CmmsApi.reassignDevice(password, uuid);
            } catch (JsonManagerException ex) {
                errorCode = ex.getErrorCode();
                Log.e(TAG, "GetUserCredentialsTask", ex);

            } catch (JSONException ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PeerlessLoginGuiListener.ResultState resultState;

            if (!res) {
                resultState = PeerlessLoginGuiListener.ResultState.FAILURE;

            } else {
                resultState = PeerlessLoginGuiListener.ResultState.SUCCESS;

                // The stored push token is cleared only after a successful reassignment.
                Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
            }

            if (loginGuiListener != null) {
                loginGuiListener.onGetUserByLogin(resultState, errorCode);

            }
        }
    }

    /**
     * Performs the full login, applies the returned login data to the app state and preferences,
     * and reports through onLoginResult.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        private CmmsApiLoginResponse calr;
        private int httpCode;


        @Override
        protected Void doInBackground(Void... args0) {
            try {
                // Only JsonManagerException is caught here. httpCode stays 0 and calr stays null
                // when it is thrown.
                calr = CmmsApi.login();

            } catch (JsonManagerException ex) {
                errorCode = ex.getErrorCode();
                httpCode = ex.getHttpCode();
                Log.e(TAG, "LoginTask", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PeerlessLoginGuiListener.ResultState resultState;

            if (calr == null) {
                resultState = PeerlessLoginGuiListener.ResultState.FAILURE;

            } else {
                // The parsed result may be null. It is still passed to LoginManager.setClrw, but
                // the update check, offline cache and login method steps are skipped.
                CombinedLoginResultWrapper clr = CMMSClrwParser.parse(calr);

                Prefs.setSPUuid("3");

                if (clr != null) {
                    // Tells UpdateManager about the version that checkVersionUpdate just recorded,
                    // and forces the update when the result is critical.
                    BezeqLoginActivity.LoginCMSResult loginReuslt = checkVersionUpdate(clr);

                    if (loginReuslt != null) {
                        String updateVersion = Prefs.getLastUpdateVersionMsg();
                        boolean forceUpdate = loginReuslt == BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                        UpdateManager.getInstance().newUpdateAvailable(updateVersion, forceUpdate);
                    }

                    // Saves the parsed login result through OfflineMode.
                    new OfflineMode(null).saveClrw(clr);
                    LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                }
                LoginManager.setClrw(clr);

                // A successful login clears the PEERLESS_NLP flag and removes its notification, so
                // the silent task's failure branch will not re-add the notification until the flag
                // is set again.
                Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, false);
                NotificationUtils.getInstance().removeNotificationNlp();

                XMPPAdapter.getInstance().setLocalJid();

                // Resets the stored error code to -1 and records the login time.
                Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
                Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());

                resultState = PeerlessLoginGuiListener.ResultState.SUCCESS;
                NotificationUtils.getInstance().removeNotificationPasswordChange();
            }

            Log.d(TAG, "LoginTask: " + resultState);

            // HTTP 401 can only come from the caught exception, so the result is FAILURE here. The
            // listener receives the HTTP code instead of errorCode; without a listener the app
            // exits to password login.
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "password changed!");

                if (loginGuiListener != null) {
                    loginGuiListener.onLoginResult(resultState, httpCode);

                } else {
                    SettingsExit.exitUserPasswordLogin();
                }
                return;
            }

            if (loginGuiListener != null) {
                // For non-401 outcomes the listener receives errorCode, which is -1 when no
                // exception occurred.
                loginGuiListener.onLoginResult(resultState, errorCode);
            }
        }
    }

    /**
     * Runs the language fetch and the login back to back without UI. On success it restores
     * notifications, refreshes Wi-Fi management and starts the app if it is not yet initialized.
     * On failure it either notifies the listener or opens the login activity.
     */
    private class SilentLoginTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        private int httpCode;
        private PeerlessLoginGuiListener.ResultState resultState;

        @Override
        protected Void doInBackground(Void... args0) {
            try {
                // Starts as SUCCESS and is downgraded by each failing step, so reaching the end
                // unchanged means the login succeeded.
                resultState = PeerlessLoginGuiListener.ResultState.SUCCESS;
                setSilent(true);

                Log.d(TAG, "languaeg file");
                // Unlike RetrieveStringsTask, this uses ResourceManager.getLocalLanguage rather
                // than the instance's language id.
                ClientLanguageResourceResultWrapper clrrw = CmmsApi.getClientLanguageResource(
                        null,
                        ResourceManager.getLocalLanguage(),
                        "Android",
                        String.valueOf(ResourceManager.getInstance().getVersion()),
                        XmlParser.xmlfileName,
                        true);
                // Returning here skips the login, leaving errorCode at -1 and httpCode at 0.
                if (clrrw == null || !clrrw.isOperationResult()) {
                    resultState = PeerlessLoginGuiListener.ResultState.FAILURE;
                    return null;
                }

                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser parser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " +
                            clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    parser.parse(clrrw.getLanguageCode());
                }
                Log.d(TAG, "login");
                // A null response gives FAILURE without an exception, so errorCode stays -1.
                CmmsApiLoginResponse calr = CmmsApi.login();
                if (calr == null) {
                    resultState = PeerlessLoginGuiListener.ResultState.FAILURE;

                } else {
                    CombinedLoginResultWrapper clr = CMMSClrwParser.parse(calr);

                    // The same post-login steps as LoginTask, except that the NLP flag and
                    // notifications are handled in onPostExecute.
                    Prefs.setSPUuid("3");

                    if (clr != null) {
                        Log.d("aaa", "calr!=null");
                        BezeqLoginActivity.LoginCMSResult loginReuslt = checkVersionUpdate(clr);
                        if (loginReuslt != null) {
                            String updateVersion = Prefs.getLastUpdateVersionMsg();
                            boolean forceUpdate = loginReuslt == BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                            UpdateManager.getInstance().newUpdateAvailable(updateVersion, forceUpdate);
                        }

                        new OfflineMode(null).saveClrw(clr);
                        LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                    }
                    LoginManager.setClrw(clr);

                    XMPPAdapter.getInstance().setLocalJid();

                    Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
                    Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
                }

            } catch (JsonManagerException ex) {
                // Either call can end the task here. The codes are kept for onPostExecute.
                errorCode = ex.getErrorCode();
                httpCode = ex.getHttpCode();
                resultState = PeerlessLoginGuiListener.ResultState.FAILURE;

                Log.e(TAG, "LoginTask", ex);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On HTTP 401 the task exits to password login and returns before the silent flag is
            // reset or any listener is called.
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "password changed!");
                SettingsExit.exitUserPasswordLogin();
                return;
            }

            Log.d(TAG, "SilentLoginTask: " + resultState);
            setSilent(false);

            Log.d("aaa", "resultState " + resultState);
            Log.d("aaa", "errorCode " + errorCode);

            // Failures with error code 2 or JsonManagerException.DEFAULT_ERROR_CODE fall into the
            // else branch and get the same cleanup and app start as a success.
            if (resultState == PeerlessLoginGuiListener.ResultState.FAILURE &&
                    errorCode != 2 && errorCode != JsonManagerException.DEFAULT_ERROR_CODE) {
                // The NLP notification is re-added only if PEERLESS_NLP is still set, meaning no
                // login since the flag was set has cleared it.
                if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP)) {
                    Log.d("aaa", "set NLP");
                    NotificationUtils.getInstance().addNotificationNlp();
                }

                // Saves the failing code, which LoginTask and this task reset to -1 after a
                // successful login.
                Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, errorCode);
                if (loginGuiListener != null) {
                    loginGuiListener.onSilentLoginResult(resultState, errorCode);

                } else {
                    // With no listener, the login activity is opened with the error code as the
                    // ERROR extra. FLAG_ACTIVITY_NEW_TASK is required because the app context is
                    // not an activity.
                    Intent intent = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
                    intent.putExtra("ERROR", errorCode);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AndroidAdapter.getContext().startActivity(intent);
                }

            } else {
                Log.d("aaa", "silent login success");
                NotificationUtils.getInstance().removeNotificationPasswordChange();

                Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, false);
                NotificationUtils.getInstance().removeNotificationNlp();

                WifiManagmentManager.getInstance().refresh();

                // When the app is not yet initialized, the login state becomes CRUSHED. If
                // SECOND_RESTART_MODE_WITH_SILENT_LOGIN is set, that flag is cleared first so the
                // full PhApp.init runs only once; otherwise the phone service work is enqueued.
                if (!PhApp.appInit) {
                    LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
                    Log.d("aaa", "Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN) " +
                            Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN));

                    if (Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN)) {
                        Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, false);
                        PhApp.init();

                    } else {
                        SipPhoneService.enqueueWork();
                    }
                }
            }

            // Runs for every non-401 outcome, so on a handled failure a listener receives
            // onSilentLoginResult and then onLoginResult.
            if (loginGuiListener != null) {
                loginGuiListener.onLoginResult(resultState, errorCode);
            }
        }
    }
}
