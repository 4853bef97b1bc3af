/*
 * Android Application subclass that sets up process-wide services when the process starts and
 * keeps static state that other classes read and write. onCreate wires the adapter, preferences,
 * logging, database, call interception, ringtone defaults, an optional watchdog broadcast, custom
 * resources and language. A later init() or forcedInit() call brings up audio, video and the SIP
 * phone, ending in reinitPhoneThread, which runs reinitNetwork before it logs in. setGuiHandler
 * registers the telephony and contact listeners that feed GSMServiceAvailable, and must run on a
 * thread with a Looper. startDozeTimer and isInDoze detect doze from a heartbeat that stops
 * arriving.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.AppLifecycleTracker;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.resource.CustomResource;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.sms.SMSRetrieverManager;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.AESUtil;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.SecretKey;

/**
 * Most static fields are plain globals read and written from many places without locking; only the
 * init, forcedInit, reinitPhoneThread and reinitNetwork paths are synchronized.
 */
@SuppressWarnings("deprecation")
public class PhApp extends MultiDexApplication {
    private static final String TAG = "App";

    /**
     * Maintained through setCurrentActivity so that previousActivity is kept in step; assigning
     * the field directly skips that bookkeeping.
     */
    public static Activity currentActivity = null;
    public static Activity previousActivity = null;
    /**
     * Null until init() runs or isVibrateForIncomingCallForPush fetches it, so the ring and
     * vibrate queries return false before then.
     */
    private static AudioManager audioManager = null;

    public static ProgressDialog progressDialog = null;

    // call types
    public final static int CALLTYPEALL = 0;
    public final static int CALLTYPEINCOMING = 1;
    public final static int CALLTYPEOUTGOING = 2;
    public final static int CALLTYPEMISSED = 3;

    public final static int PHONE_NR_SELECTION = 133;

    public static String natvieCallPhoneNumber = "";
    public static boolean isFromNativeCaller = false;
    public static boolean isIncomingCall = false;
    public static boolean addCurrentCallToDB = false;

    public static final String OS_NAME = "Android";

    public static boolean rejectIncomingCall = false;

    public final static String REMOTEUID = "RemoteUID";
    public final static String RECORDID = "RecordID";

    public final static String STARTCALL = "StartCall";
    public final static String STARTSIP = "StartSip";

    /**
     * Written only by MyPhoneStateListener, which is registered in setListeners; it stays false
     * until that listener reports STATE_IN_SERVICE.
     */
    public static boolean GSMServiceAvailable = false;

    /**
     * init sets this to true before doing any work, so a second non-forced call returns at once,
     * and resets it to false on any Throwable so that a later call retries.
     */
    public static boolean initialized = false;

    /**
     * Assigned first thing in onCreate; static helpers such as setListeners, init and
     * clearApplicationData depend on it being set.
     */
    private static Context context;

    /**
     * Created by setGuiHandler on the calling thread's Looper; null until that is called.
     */
    private static Handler guiHandler;

    private static PhoneStateListener phoneStateListener;

    public static boolean appInit = false;
    private static TelephonyManager telephonyManager;

    public static String distServerUserId = null;

    /**
     * Lets onCreate start call interception at most once per process.
     */
    public static boolean isFirstTimeCallInterceptionInit = true;

    /**
     * -1 matches no ServiceState state, so the first callback is never treated as a repeat; a null
     * mLastPhoneCallState likewise lets the first broadcast through.
     */
    private static int mLastPhoneServiceState = -1;
    private static String mLastPhoneCallState;

    public static CustomResource customResource;

    /**
     * Heartbeat state for doze detection: the timer refreshes dozeCheckTime every DOZE_DELAY ms,
     * and a gap larger than that means the timer did not get to run.
     */
    private static Timer dozeTimer;
    private static long dozeCheckTime;
    private static final long DOZE_DELAY = 30 * 1000;

    public static int INTERNAL_APP_VERSION = 1;

    public static boolean enableDisableSMS = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean show3Gmessage;

    /**
     * Picks the level in this order: the stored preference, then the "loglevel" file, then
     * setLogLevel(-1), which falls back to configuration. For example, with no preference (-1) and
     * a file value of 3, parseLogLevel gives 5, which is applied to both Log and CmmsApi; this
     * branch does not store the file value.
     */
    public static void initLogLevel(){
        int fromPrefs = Prefs2.getInt(Prefs2.PF.LOG_LEVEL);
        Log.i(TAG, "loglevel from prefs " + fromPrefs);
        int fromFile;
        if (fromPrefs == -1) {
            fromFile = getLogLevelFromFile();
            Log.i(TAG, "loglevel from file " + fromFile);
            if (fromFile != -1) {
                int logLevel = parseLogLevel(fromFile);
                Log.setLogLevel(logLevel);
                CmmsApi.setLogLevel(logLevel);
                Log.i(TAG, "loglevel " + logLevel);

            } else {
                PhApp.setLogLevel(-1);
            }
        } else {
            int logLevel = parseLogLevel(fromPrefs);
            Log.setLogLevel(logLevel);
            CmmsApi.setLogLevel(logLevel);
            Log.i(TAG, "loglevel " + logLevel);
        }
    }

    /**
     * Uses the CMS attribute, but any value of 0 or below is treated as unset and replaced by the
     * log_level string resource, so an attribute of 0 never wins. The result is mapped, e.g. a
     * resource value of "2" yields 4.
     */
    private static int getLogLevelFromConfiguration() {
        int logLevel = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.LOG_LEVEL);
        if (logLevel <= 0){
            logLevel = Integer.parseInt(PhApp.context.getString(R.string.log_level));
        }

        return parseLogLevel(logLevel);
    }

    /**
     * With a file value, maps it and stores the mapped level in preferences. With -1, uses the
     * stored preference as it is, and only if that is also -1 falls back to the configuration
     * level. The chosen level always goes to both Log and CmmsApi.
     */
    public static void setLogLevel(int logLevelbyFile) {
        int logLevel;
        if (logLevelbyFile != -1) {
            logLevel = parseLogLevel(logLevelbyFile);
            Prefs2.setInt(Prefs2.PF.LOG_LEVEL, logLevel);
        } else {
            logLevel = Prefs2.getInt(Prefs2.PF.LOG_LEVEL);
            if (logLevel == -1) {
                logLevel = getLogLevelFromConfiguration();
            }
        }
        Log.i(TAG, "loglevel " + logLevel);
        Log.setLogLevel(logLevel);
        CmmsApi.setLogLevel(logLevel);
    }

    // maps the configured level (0-5) to the logger's level; other values pass through unchanged
    private static int parseLogLevel(int logLevel) {
        // The mapping is not linear: 1 becomes 2, 2 becomes 4 and 5 jumps to 100.
        switch (logLevel){
            case 0:
                logLevel = 1;
                break;
            case 1:
                logLevel = 2;
                break;
            case 2:
                logLevel = 4;
                break;
            case 3:
                logLevel = 5;
                break;
            case 4:
                logLevel = 6;
                break;
            case 5:
                logLevel = 100;
                break;
            default:
                break;

        }
        return logLevel;
    }

    /**
     * Returns -1 when the file has no "loglevel" value; a non-numeric value throws
     * NumberFormatException from parseInt to the caller.
     */
    private static int getLogLevelFromFile(){
        int lgLevel = -1;
        String logLevel = PicoUtils.getValueFromFile("loglevel");
        if (logLevel != null) {
            lgLevel = Integer.parseInt(logLevel);
        }
        return lgLevel;
    }

    /**
     * The order matters. The context is stored first because static helpers read it. The adapter
     * is initialised with false before use_intent_service is read and then again with the value
     * read. originalResources is captured from super before the getResources override can hand out
     * CustomResource.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PhApp.context = this;

        AndroidAdapter.init(this, false);
        AndroidAdapter.originalResources = super.getResources();

        boolean useService = PicoUtils.getStringBoolean(R.string.use_intent_service);
        AndroidAdapter.init(this, useService);
        Log.d(TAG, "use_intent_service " + useService);

        // Runs before the first Prefs2 read below.
        BasePrefs.init();

        FCMWrapper.getInstance().init();

        // Only for PEERLESS branding: a stored internal version below INTERNAL_APP_VERSION, e.g. 0
        // against 1, wipes preferences and database tables once.
        if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
            if (Prefs2.getInt(Prefs2.PF.INTERNAL_APP_VERSION) < INTERNAL_APP_VERSION) {
                Log.d(TAG, "Clearing data for version: " + Prefs2.getInt(Prefs2.PF.INTERNAL_APP_VERSION));
                clearApplicationData();
            }
        }

        Log.d(TAG, "Internal app version: " + INTERNAL_APP_VERSION);
        // Written after the check, so the wipe happens only once for each increase of
        // INTERNAL_APP_VERSION.
        Prefs2.setInt(Prefs2.PF.INTERNAL_APP_VERSION, INTERNAL_APP_VERSION);

        // Any exception here is swallowed so that startup continues.
        try {
            Prefs.checkForUnencryptedPrefs();
        } catch (Exception e) {
        }

        initLog();

        Log.setEncrypt(false);
        String appPackage = AndroidAdapter.getContext().getPackageName();
        // Logs go to log.txt under the external storage root plus "/data/" plus the package name.
        String logDir = Environment.getExternalStorageDirectory() + "/data/" + appPackage;
        Log.e(TAG, "Build Identifier: " + getString(R.string.build_identifier) +
                " Build Number: " + getResources().getString(R.string.BUILD_NUMBER_RES));
        Log.initCustomLog(logDir, "log.txt", appPackage);
        Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
        Log.d(TAG, "onCreate pid=" + android.os.Process.myPid());

        DBAdapter.openWritableDB();
        PermissionWrapper.getInstance().setiPermissionManager(PermissionManager.getInstance());

        // Application.onCreate runs in every process of the app. Comparing the package name with
        // the current process name limits call interception to the main process; an empty name
        // from getAppNameByPID also fails the test.
        if (isFirstTimeCallInterceptionInit && getPackageName().equals(getAppNameByPID())) {
            isFirstTimeCallInterceptionInit = false;
            android.util.Log.d(TAG, "phapp setCallInterceptionIntentFilter: " + getPackageName() + " " + LoginManager.getAppState() );
            OutCallReceiver.initCallInterception();
        }

        // Decided only once: while the stored value is NOT_INITIALIZE it is set from
        // enable_specific_ring_option, and when that flag is true the SIP call sound is also set
        // to SPECIFIC_RINGTONE. Later starts keep whatever is stored.
        if (Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE) == Enums.BooleanExtended.NOT_INITIALIZE){
            Enums.BooleanExtended useSpecific = Enums.BooleanExtended.FALSE;
            if (PicoUtils.getStringBoolean(R.string.enable_specific_ring_option)) {
                useSpecific = Enums.BooleanExtended.TRUE;
                Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, "SPECIFIC_RINGTONE");
            }
            Prefs2.setEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE, useSpecific);
        }

        // Broadcasts a start request carrying an interval from the CMS attribute, with values
        // below 1 replaced by 30, and this package name. FLAG_INCLUDE_STOPPED_PACKAGES lets
        // receivers in packages that are in the stopped state get it.
        if (PicoUtils.getStringBoolean(R.string.use_watchdog)){
            Intent intent = new Intent();
            int interval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WATCHDOG_INTERVAL);
            if (interval < 1){
                interval = 30; // default interval
            }
            intent.putExtra("WATCHDOG_INTERVAL", interval);
            intent.putExtra("WATCHDOG_PACKAGE_NAME", getPackageName());
            intent.setAction("com.action.ixlator.watchdog.start");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(intent);
            Log.d(TAG, "Sending intent to com.action.ixlator.watchdog.start");
        }

        // Called for its side effect: with the adapter now holding a context, the override builds
        // and caches customResource. The return value is ignored.
        getResources();

        // Runs after preferences, the database and resources are ready, since it reads stored
        // build and login data.
        fixCMMSCLRW();

        LanguageManager.getInstance().setCurrentLanguage();

        VocanomManager.isManagerInitlalized = false;

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());

        SMSRetrieverManager.printSMSHash();
    }

    /**
     * Clears both BasePrefs preference files, the "CMMSAPI" preferences and all DBTables. commit()
     * writes synchronously, so the data is gone before onCreate stores the new internal version.
     */
    public void clearApplicationData() {
        SharedPreferences.Editor oldPrefs = AndroidAdapter.getContext().getSharedPreferences(BasePrefs.SPMVPHONE_OLD,
                MODE_PRIVATE).edit();
        oldPrefs.clear();
        oldPrefs.commit();

        SharedPreferences.Editor prefs = AndroidAdapter.getContext().getSharedPreferences(BasePrefs.SPMVPHONE_NEW,
                MODE_PRIVATE).edit();
        prefs.clear();
        prefs.commit();

        SharedPreferences.Editor cmmsPrefs = PhApp.context.getSharedPreferences("CMMSAPI",
                MODE_PRIVATE).edit();
        cmmsPrefs.clear();
        cmmsPrefs.commit();

        DBTables db = DBTables.getInstance();
        db.clear();
    }

    /**
     * Sets the level, logs build identifiers, opens the custom log, and makes sure a Base64 AES
     * key is stored under LOG_FILE_KEY.
     */
    private void initLog() {
        initLogLevel();

        Log.setEncrypt(false);
        String appPackage = AndroidAdapter.getContext().getPackageName();
        String logFileName = "log.txt";
        String logDir = Environment.getExternalStorageDirectory() + "/data/" + appPackage;

        String buildIdentifierLog = "Build Identifier: " + getString(R.string.build_identifier)+
                " Build Number: " + getString(R.string.BUILD_NUMBER_RES);
        Log.e(TAG, buildIdentifierLog);

        Log.initCustomLog(logDir, logFileName, appPackage);
        // A null or empty stored key means none exists yet; once generated, the same key is reused
        // on later starts.
        if (Prefs2.getString(Prefs2.PF.LOG_FILE_KEY) == null || Prefs2.getString(Prefs2.PF.LOG_FILE_KEY).equals("")) {
            SecretKey key = null;
            try {
                key = AESUtil.generateKey();
            } catch (NoSuchAlgorithmException e) {
            }
            String sKey = android.util.Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
            Log.d(TAG, "log file key generated");
            Prefs2.setString(Prefs2.PF.LOG_FILE_KEY, sKey);
        }
        // The stored key is decoded back to raw bytes and handed to Log with the encrypt flag
        // false.
        Log.setEncrypt(false, Base64.decode(Prefs2.getString(Prefs2.PF.LOG_FILE_KEY), Base64.DEFAULT), "AES");

        Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
    }

    /**
     * Scans the running processes for this pid and returns its process name, or "" when no entry
     * matches.
     */
    public static String getAppNameByPID() {
        ActivityManager manager = (ActivityManager) AndroidAdapter.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return "";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "Configuration changed");
        super.onConfigurationChanged(newConfig);

        if (android.os.Process.myPid() == Prefs.getMainProcessId()) {
            LanguageManager.getInstance().updateLanguage();
        }
        Log.d(TAG, getResources().getString(R.string.app_name));
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * previousActivity changes only when the old current activity is non-null, differs from the
     * new one and is not already the previous one. Example: current A, set B gives previous A;
     * setting B again changes nothing; then setting A gives previous B, current A.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        Log.d(TAG, "setCurrentActivity: " + currentActivity);
        if (PhApp.currentActivity != null &&
                PhApp.currentActivity != PhApp.getPreviousActivity() &&
                PhApp.currentActivity != currentActivity) {
            PhApp.setPriviousActivity(PhApp.currentActivity);
        }
        PhApp.currentActivity = currentActivity;
    }

    public static Activity getPreviousActivity() {
        return previousActivity;
    }

    public static void setPriviousActivity(Activity previousActivity) {
        PhApp.previousActivity = previousActivity;
    }

    public static AudioManager getAudioManager() {
        return audioManager;
    }

    public static Handler getGuiHandler() {
        return guiHandler;
    }

    /**
     * Registers listeners first, then binds a new Handler to the calling thread's Looper; calling
     * this from a thread without a Looper makes the Handler constructor throw.
     */
    public static void setGuiHandler() {
        setListeners();
        guiHandler = new Handler();
        Log.d(TAG, "setGuiHandler");
    }


    /**
     * Registers for service-state changes, which drive GSMServiceAvailable, starts the mobile-data
     * listener, and starts the contact observer only when enable_contact_observer is set.
     */
    public static void setListeners() {
        Log.d(TAG, "setListeners");
        phoneStateListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) PhApp.context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        MVPhoneDataStateListener.getInstance().startListen();
        if (PicoUtils.getStringBoolean(R.string.enable_contact_observer)) {
            ContactContentObserver.getInstance().start();
        }
        Log.d(TAG, "setListeners success");
    }

    /**
     * Does nothing once a previous init succeeded.
     */
    public static synchronized void init() {
        init(false);
    }

    /**
     * Runs the full init sequence even if it already ran.
     */
    public static synchronized void forcedInit() {
        init(true);
    }

    /**
     * Steps run in order: power lock, tone generator when an activity exists, notification state,
     * contact sync, version fixes, the unknown-contact label, login settings, voice recognizer,
     * audio engine, video, and finally the phone and network. Any Throwable clears initialized so
     * that the next init() tries again.
     */
    private static synchronized void init(boolean force) {
        Log.d(TAG, "PhApp init " + initialized);
        Log.d(TAG, "PhApp init forced " + force);
        if (!force) {
            if (initialized) {
                return;
            }
        }
        try {
            initialized = true;
            audioManager = (AudioManager) PhApp.context.getSystemService(Context.AUDIO_SERVICE);
            if (PicoUtils.getStringBoolean(R.string.use_power_lock)) {
                LockManager.acquireProgramRunningLock();
            }
            if (PhApp.getCurrentActivity() != null) {
                GeneralUtils.setToneGenerator(PhApp.getCurrentActivity(), 60, 0);
            }

            NotificationUtils.getInstance().setRegisterState(false);
            SyncContactManager.getInstance().start();
            fixNewVersion();
            String unknown = context.getString(R.string.upc_unknown);
            // Only a non-empty resource overrides the existing AddressBookUtils.UNKNOWN value.
            if (unknown != null && !unknown.equals("")) {
                AddressBookUtils.UNKNOWN = unknown;
            }
            NotificationUtils.getInstance().removeRegisterState();

            // When the login settings cannot be loaded, closeApplication is called with true,
            // which the log message describes as a restart.
            if (!LoginManager.initClrwSettings()) {
                Log.d(TAG, "initClrwSettings failed: restart app");
                LogoutManager.closeApplication(true);
            } else {
                Log.d(TAG, "initClrwSettings success");
            }

            // Voice dialing: the recognizer's connection is started before the audio engine,
            // whose service waits for it (VocanomManager.waitInit) when voice dialing is on.
            if (CmsAttributeWrapper.getInstance().isVocanomEnabled()) {
                VocanomManager.initVocanom();
            }

            // Caught on its own so that a failing audio engine still lets video and phone setup go
            // ahead.
            try {
                AudioEngineConnection.startAudioService();
            } catch (Throwable e) {
                Log.e(TAG, "Can't start the audio engine !!!", e);
            }

            // Video starts unless the user setting is DISABLED, and initVideo also requires camera
            // permission.
            if ((Enums.UserControlled) Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING) != Enums.UserControlled.DISABLED) {
                initVideo(context);
            }

            reinitPhoneThread(context);
            // Shows the registration state reached after reinitPhoneThread.
            NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());

        } catch (Throwable e) {
            initialized = false;
            Log.e(TAG, "error during initialization", e);
        }
    }

    /**
     * Runs the one-time chat cleanup, then starts the audio file copy on a background thread that
     * this method does not wait for.
     */
    public static void fixNewVersion(){
        fixPeerlessPhoneDesign();
        copyAudioFiles();
    }

    /**
     * Runs only with basic permissions and cmms_enable set. An empty stored BUILD_NUMBER returns
     * at once. When the build differs, the stored login JSON is parsed again, saved offline and
     * set on LoginManager. Then PEERLESS branding triggers a silent login and an unread-message
     * fix, while other brandings mark the login state CLOSED. BUILD_NUMBER is written by
     * removeFiles, so the change is seen until that runs.
     */
    public static void fixCMMSCLRW(){
        if (!SplashActivity.checkBasicPermissions()){
            return;
        }

        if (PicoUtils.getStringBoolean(R.string.cmms_enable)){
            String buildNumber = AndroidAdapter.getContext().getString(R.string.BUILD_NUMBER_RES);
            String oldBuildNumber = Prefs2.getString(Prefs2.PF.BUILD_NUMBER);
            Log.d("aaa", "old buildNumber: " + oldBuildNumber);
            Log.d("aaa", "new buildNumber: " + buildNumber);
            if (oldBuildNumber.equals("")){
                return;
            }
            if (!buildNumber.equals(oldBuildNumber)){
                Log.d("aaa", "fixCMMSCLRW");
                String json = Prefs2.getString(Prefs2.PF.CMMS_LOGIN_JSON);
                if (json != null) {
                    // A parse or save failure is swallowed, leaving the current login data
                    // untouched; the branding steps below still run.
                    try {
                        CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(CmmsApi.getLoginResponseByJson(json));
                        Log.d("aaa", "fixCMMSCLRW clrw not null");
                        new OfflineMode(null).saveClrw(clrw);
                        LoginManager.setClrw(clrw);
                    } catch (Exception e) {
                    }
                }

                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS){
                    BaseCmmsLoginActivity.initCMMS();
                    PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
                    XMPPAdapter.getInstance().getContactRoster().fixUnreadMessages();

                } else {
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                }
            }
        }
    }

    /**
     * Runs only when xmpp_phone_style is set. The PEERLESS_MULTICHAT flag makes the group-chat
     * cleanup a one-time step: rows are removed first and then the flag is set, so later calls
     * skip it.
     */
    public static void fixPeerlessPhoneDesign(){
        if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)){
            return;
        }

        if (!Prefs2.getBoolean(Prefs2.PF.PEERLESS_MULTICHAT)){
            XMPPContactsTable.getInstance().removeMucs();
            XMPPMucsTable.getInstance().clearAll();
            Prefs2.setBoolean(Prefs2.PF.PEERLESS_MULTICHAT, true);
        }
    }


    /**
     * Returns without starting anything when camera permission is missing; engine failures are
     * logged and not thrown.
     */
    public static void initVideo(Context context) {
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.CAMERA)) {
            Log.d(TAG, "initVideo: no camera permisson!!!");
            return;
        }
        try {
            VideoEngine.init(context, 1);
        } catch (Throwable e) {
            Log.e(TAG, "Can't start the Video engine !!!", e);
        }
    }

    /**
     * The copy runs on a new thread that is not joined, so callers go on while the files are
     * copied. removeFiles runs first on that thread so that stale copies from an older build are
     * deleted before the raw resources are copied in.
     */
    private static void copyAudioFiles(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                removeFiles();
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "ringback.wav", R.raw.ringback);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "wait_call.wav", R.raw.wait_call);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "toot_toot.wav", R.raw.toot_toot);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "busy_tone.wav", R.raw.busy_tone);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "hangup_tone.wav", R.raw.hangup_tone);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "poor_call_quality.wav", R.raw.poor_call_quality);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "standard_call_ringtone.mp3", R.raw.standard_call_ringtone);
                GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "standard_call_ringtone2.mp3", R.raw.standard_call_ringtone2);
            }
        });

        t.start();
    }

    /**
     * Deletes the copied audio files only when the current build number differs from the stored
     * one, then stores it, so the deletion happens once per build change.
     */
    private static void removeFiles(){
        String buildNumber = AndroidAdapter.getContext().getString(R.string.BUILD_NUMBER_RES);
        if (!buildNumber.equals(Prefs2.getString(Prefs2.PF.BUILD_NUMBER))) {
            removeFile("ringback.wav");
            removeFile("wait_call.wav");
            removeFile("toot_toot.wav");
            removeFile("busy_tone.wav");
            removeFile("hangup_tone.wav");
            removeFile("poor_call_quality.wav");
            removeFile("standard_call_ringtone.mp3");
            removeFile("standard_call_ringtone2.mp3");
            Log.d("aaa", "save build number: " + buildNumber);
            Prefs2.setString(Prefs2.PF.BUILD_NUMBER, buildNumber);
        }
    }

    /**
     * Files are resolved in the app's private files directory; the boolean result of delete() is
     * ignored.
     */
    private static void removeFile(String fileName){
        File file = AndroidAdapter.getContext().getFileStreamPath(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Initialises the phone stack and codecs when needed. If no account is set, it fetches a token
     * and reloads login settings, returning early when no token is obtained. It logs in only when
     * reinitNetwork reports a change and an account is now set. Errors are logged, not thrown.
     */
    public synchronized static void reinitPhoneThread(Context context) {
        Log.d(TAG, "======== reinitPhoneThread()");

        try {
            if (!MVPhoneCommands.isPhoneInitialized()) {
                Log.d(TAG, "reinitPhone - init phone");
                MVPhoneCommands.initPhone();
                CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
                MVPhoneCommands.setPredefinedRoute(null);
            }

            if (!MVPhoneCommands.isAccountSet()) {
                Log.d(TAG, "reinitPhone - update account token");
                if (!LoginManager.performGetToken()) {
                    Log.w(TAG, "no token don't connect to the cms");
                    return;
                }
                Log.d(TAG, "reinitPhone - update account cms");
                LoginManager.initClrwSettings();
            }

            if (!reinitNetwork(context)) {
                Log.d(TAG, "network did not changed");
                return;
            }

            if (MVPhoneCommands.isAccountSet()) {
                Log.d(TAG, "login");
                // Handover is requested only when the CMS enables call handover and a call is
                // active at this moment.
                MVPhoneCommands.login(CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED) && MVPhoneCommands.isActiveCall());
            } else {
                Log.d(TAG, "account is not set");
            }
        } catch (Throwable e) {
            Log.e(TAG, "reinit phone error", e);
        }
    }

    /**
     * Before API 17 the setting lives in Settings.System and from then on in Settings.Global; a
     * missing value defaults to 0, which means off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        int version = Build.VERSION.SDK_INT;
        boolean airPlaneMode;
        if (version < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airPlaneMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            airPlaneMode = android.provider.Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return airPlaneMode;
    }

    /**
     * Returns true only when setNet succeeds. It returns false when the phone is not initialised,
     * when no local address exists (the Wi-Fi lock is also released), or on any Throwable.
     */
    public synchronized static boolean reinitNetwork(Context context) {
        boolean ret = false;
        try {
            Log.d(TAG, "reinitNetwork");
            if (!MVPhoneCommands.isPhoneInitialized()) {
                Log.w(TAG, "cannot reinitNetwork when phone is not initialized");
                return ret;
            }
            ArrayList<NetConfig> localIPs;
            if (PicoUtils.getStringBoolean(R.string.ipv6_preferred)) {
                localIPs = NetConfig.get(true);
            } else {
                localIPs = NetConfig.get(false);
            }
            if (localIPs.isEmpty()) {
                Log.d(TAG, "No network");
                NetworkUtils.releaseWifiLock();
                return ret;
            }

            // The first address decides the Wi-Fi lock and the DNS servers. For example, a WIFI
            // entry first with use_wifi_lock set acquires the lock, while a mobile entry first
            // releases it.
            NetConfig conf = localIPs.get(0);
            if (conf.getType() == NetConfig.Type.WIFI && PicoUtils.getStringBoolean(R.string.use_wifi_lock)) {
                NetworkUtils.acquireWifiLock(AndroidAdapter.getContext());
            } else {
                NetworkUtils.releaseWifiLock();
            }

            // UDP stays the transport if the SIP parameters are missing or throw.
            Transport sipProxyTransportObject = Transport.UDP;
            try {
                sipProxyTransportObject = LoginManager.getSipParams().getSipProxyTransportObject();
            } catch (Exception e) {
            }

            Log.d(TAG, "run setNet");
            for (NetConfig netConfig : localIPs) {
                Log.d(TAG, "localhost found: " + netConfig.getLocalIP());
            }

            ret = MVPhoneCommands.setNet(sipProxyTransportObject, localIPs, conf.getDNS1(), conf.getDNS2());

        } catch (Throwable e) {
            ret = false;
            Log.e(TAG, "reinit network ", e);
        }
        return ret;
    }

    /**
     * Stops the SIP service and audio engine and releases every lock; the platform does not call
     * onTerminate on production devices.
     */
    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
        stopService(new Intent(context, SipPhoneService.class));
        AudioEngineConnection.stopService();
        LockManager.releaseAllLocks();
    }

    /**
     * Returns false before init() has set audioManager; unlike the push variant below, it never
     * fetches the manager itself.
     */
    public static boolean isVibrateForIncomingCall() {
        boolean shouldVibrate = false;
        if (audioManager == null) {
            return shouldVibrate;
        }
        shouldVibrate = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        return shouldVibrate;
    }

    /**
     * Fetches the AudioManager on demand, so a push that arrives before init() still gets a real
     * answer.
     */
    public static boolean isVibrateForIncomingCallForPush() {
        boolean shouldVibrate = false;
        if (audioManager == null) {
            audioManager = (AudioManager) PhApp.context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            return shouldVibrate;
        }
        shouldVibrate = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        return shouldVibrate;
    }

    /**
     * Rings only in RINGER_MODE_NORMAL; silent and vibrate modes give false.
     */
    public static boolean isRingForIncomingCall() {
        boolean isRing = false;
        if (audioManager == null) {
            return isRing;
        }
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            isRing = true;
        } else {
            isRing = false;
        }
        return isRing;

    }

    public static boolean isGSMServiceAvailable() {
        return GSMServiceAvailable;
    }

    /**
     * Reacts to phone-call-state broadcasts. RINGING or OFFHOOK marks a GSM call and holds the
     * active SIP session, and IDLE clears the mark and takes one session off hold.
     */
    public static class ServiceReceiver extends BroadcastReceiver {
        //Need to have an empty constructor. Cannot send context as parameter
        public ServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String stateStr;
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.d(TAG, "PhoneStateListener, bundle = null");
                return;
            }

            stateStr = bundle.getString(TelephonyManager.EXTRA_STATE);
            Log.d(TAG, "PhoneStateListener, state = " + stateStr);
            if (stateStr == null) {
                return;
            }
            // Repeated states are ignored. For example, RINGING then OFFHOOK both hold the
            // session, but a second OFFHOOK does nothing.
            if (stateStr.equals(mLastPhoneCallState)) {
                Log.d(TAG, "PhoneStateListener State is the same as last state");
                return;
            } else {
                mLastPhoneCallState = stateStr;
            }
            // Relaxes StrictMode on this thread so that the calls below may do disk or network
            // work from onReceive, which runs on the main thread.
            if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.i(TAG, "PhoneStateListener CALL_STATE_RINGING");
                MVPhoneCommands.setInGSMCall(true);
                MVPhoneCommands.hold(MVPhoneCommands.getActiveSessionID(), true);
            } else if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Log.i(TAG, "PhoneStateListener CALL_STATE_OFFHOOK");
                MVPhoneCommands.setInGSMCall(true);
                MVPhoneCommands.hold(MVPhoneCommands.getActiveSessionID(), true);
            } else if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.i(TAG, "PhoneStateListener CALL_STATE_IDLE");
                MVPhoneCommands.setInGSMCall(false);
                MVPhoneCommands.setOneSessionUnHold();
            }
        }
    }

    /**
     * Mirrors the telephony service state into GSMServiceAvailable: only STATE_IN_SERVICE gives
     * true, and repeated states are skipped.
     */
    private static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            Log.d(TAG, "PhoneStateListener serviceState: " + serviceState.getState());
            if (serviceState.getState() == mLastPhoneServiceState) {
                Log.d(TAG, "last service state the same as new state");
                return;
            }
            mLastPhoneServiceState = serviceState.getState();
            if (mLastPhoneServiceState == ServiceState.STATE_IN_SERVICE) {
                GSMServiceAvailable = true;
            } else {
                GSMServiceAvailable = false;
            }
        }
    }

    /**
     * Returns the platform resources until the adapter has a context. After that, one
     * CustomResource built from super's assets, display metrics and configuration is created and
     * then reused for every call.
     */
    @Override
    public Resources getResources() {
        if (AndroidAdapter.getContext() == null) {
            return super.getResources();
        }

        if (customResource == null) {
            customResource = new CustomResource(super.getAssets(),
                    super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration());
        }

        return customResource;
    }

    /**
     * Does nothing below API 23. The timer is created only once, and dozeCheckTime is set now so
     * that isInDoze reads false until a beat is missed.
     */
    public static void startDozeTimer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "doze mode off");
            return;
        }
        if (dozeTimer == null) {
            dozeTimer = new Timer();
            dozeCheckTime = System.currentTimeMillis();
            dozeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dozeCheckTime = System.currentTimeMillis();
                }
            }, DOZE_DELAY, DOZE_DELAY);
            Log.d(TAG, "startDozeTimer");
        }
    }

    /**
     * Compares the time since the last heartbeat with 30 000 ms. For example, a gap of 45 000 ms
     * returns true, then cancels and restarts the timer, which resets dozeCheckTime so that an
     * immediate second call returns false. If the timer never started, dozeCheckTime is 0, so the
     * first call returns true and starts it.
     */
    public static boolean isInDoze() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "doze mode off");
            return false;
        }

        boolean ret = System.currentTimeMillis() - dozeCheckTime > DOZE_DELAY;
        if (ret){
            if (dozeTimer != null){
                dozeTimer.cancel();
                dozeTimer.purge();
                dozeTimer = null;
            }
            startDozeTimer();
        }
        return ret;
    }
}
