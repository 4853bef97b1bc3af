/*
 * Stores and reads the app's settings through Prefs2, one typed key of Prefs2.PF per getter/setter
 * pair, so that no caller touches raw key strings. Some values are stored per customer by passing
 * a customer id to the two-argument Prefs2 overloads. Enums are saved either as their name() or as
 * an int code, and are turned back into enums on read. Push-call fields are written together in
 * one call and read back as a C2dmCallParams. checkForUnencryptedPrefs turns on Prefs2 encryption
 * once and moves values from old plain-string keys into the PF-keyed entries.
 */
package com.oblezo.android.pico.preferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.AESUtil;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Holds no instance state: every member is static and forwards to Prefs2, so callers can use it
 * from anywhere without setup.
 */
public class Prefs {

    /**
     * Log tag for the debug lines below; setPushMode and setPushModeCallState log under "MVApp"
     * instead.
     */
    private final static String TAG = "Prefs";

    /**
     * Reads the key twice, once for the log line and once for the return value; both reads go to
     * the same SP_APP_VER entry.
     */
    public static String getSpAppVer() {
        Log.d(TAG, "IR getSpAppVer(): spAppVer = " + Prefs2.getString(Prefs2.PF.SP_APP_VER));
        return Prefs2.getString(Prefs2.PF.SP_APP_VER);
    }

    public static void setSpAppVer(String spAppVer) {
        Prefs2.setString(Prefs2.PF.SP_APP_VER, spAppVer);
    }

    /**
     * Stores the policy as its enum name() string, so a null argument throws NullPointerException
     * before anything is written.
     */
    public static void setSPCpl(DistributionEnums.ConnectionPolicy cnnPolicy) {
        Prefs2.setString(Prefs2.PF.CONNPOL, cnnPolicy.name());
        Log.d(TAG, "IR setSPCpl(): CONNPOL = " + cnnPolicy.name());
    }

    /**
     * Returns the raw stored name, not the enum, so callers that need a ConnectionPolicy must
     * convert it themselves.
     */
    public static String getSPCpl() {
        Log.d(TAG, "IR getSPCpl(): CONNPOL = " + Prefs2.getString(Prefs2.PF.CONNPOL));
        return Prefs2.getString(Prefs2.PF.CONNPOL);
    }

    public static String getOperatorNotAllowedFromSP() {
        return Prefs2.getString(Prefs2.PF.SPONAFSP);
    }

    /**
     * Pairs with getOperatorNotAllowedFromSP; both use the SPONAFSP key, and the message is stored
     * exactly as passed.
     */
    public static void putOperatorNotAllowedInSP(String msg) {
        Prefs2.setString(Prefs2.PF.SPONAFSP, msg);
    }

    public static boolean isTosEnabledByUser() {
        return Prefs2.getBoolean(Prefs2.PF.TOS_SCREEN_ACCEPTED);
    }

    public static void setTosEnabledByUser(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.TOS_SCREEN_ACCEPTED, val);
    }

    /**
     * Returns only whether a SIP user name is present, not the name itself: a null or empty string
     * gives false, and any other string, even "0", gives true.
     */
    public static boolean readSipUserNameFromSharedPreferences() {
        String sp = Prefs2.getString(Prefs2.PF.SIP_USERNAME);
        return sp != null && !sp.equals("");
    }

    public static boolean getSPNextCallToGsm() {
        return Prefs2.getBoolean(Prefs2.PF.FORCE_NEXT_CALL_TO_GSM);
    }

    public static void setSPNextCallToGsm(boolean value) {
        Prefs2.setBoolean(Prefs2.PF.FORCE_NEXT_CALL_TO_GSM, value);
    }

    public static long getCurrentTimeOutCount() {
        return Prefs2.getLong(Prefs2.PF.CURRENT_OFFLINE_TIMEOUT_COUNT);
    }

    /**
     * Writes an explicit 0 through setCurrentTimeOutCount, so a reset and
     * setCurrentTimeOutCount(0) leave the same stored state.
     */
    public static void resetCurrentTimeOutCount() {
        setCurrentTimeOutCount(0l);
    }

    public static void setCurrentTimeOutCount(long val) {
        Prefs2.setLong(Prefs2.PF.CURRENT_OFFLINE_TIMEOUT_COUNT, val);
    }

    public static String getSPUuid() {
        return Prefs2.getString(Prefs2.PF.SP_UUID_KEY);
    }

    public static void setSPUuid(String spUuid) {
        Prefs2.setString(Prefs2.PF.SP_UUID_KEY, spUuid);
    }

    public static String getLastUpdateVersionMsg() {
        return Prefs2.getString(Prefs2.PF.SP_LAST_UPDATE_MSG);
    }

    public static void setLastUpdateVersionMsg(String msg) {
        Prefs2.setString(Prefs2.PF.SP_LAST_UPDATE_MSG, msg);
    }

    public static boolean getDisplayUpdateVersionMsg() {
        return Prefs2.getBoolean(Prefs2.PF.DISPLAY_UPDATE_MSG);
    }

    public static void setDisplayUpdateVersionMsg(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.DISPLAY_UPDATE_MSG, val);
    }

    public static boolean getRestartMode() {
        return Prefs2.getBoolean(Prefs2.PF.RESTART_MODE);
    }

    public static void setRestartMode(boolean restartMode) {
        Prefs2.setBoolean(Prefs2.PF.RESTART_MODE, restartMode);
    }

    public static boolean isAppOpen() {
        return Prefs2.getBoolean(Prefs2.PF.APP_OPEN);
    }

    public static void setAppOpen(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.APP_OPEN, val);
    }

    /**
     * Reads AFTER_PUSH_CALL_MODE once for the log line and again for the return value.
     */
    public static boolean isAfterPushCall() {

        Log.d(TAG, "isAfterPushCall: " + Prefs2.getBoolean(Prefs2.PF.AFTER_PUSH_CALL_MODE));

        return Prefs2.getBoolean(Prefs2.PF.AFTER_PUSH_CALL_MODE);
    }

    public static void setAfterPushCall(boolean afterPushCall) {
        Log.d(TAG, "setAfterPushCall: " + afterPushCall);
        Prefs2.setBoolean(Prefs2.PF.AFTER_PUSH_CALL_MODE, afterPushCall);
    }

    public static boolean isPushServiceEnabled() {
        return Prefs2.getBoolean(Prefs2.PF.PUSH_SERVICE_ENABLED);
    }

    public static void setPushServiceEnabled(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.PUSH_SERVICE_ENABLED, val);
    }

    public static boolean getCallInterceptionEnabledChange() {
        return Prefs2.getBoolean(Prefs2.PF.ENABLE_CALL_INTERECPTION_CHANGE);
    }

    public static void setCallInterceptionEnabledChange(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.ENABLE_CALL_INTERECPTION_CHANGE, val);
    }

    /**
     * Maps the stored int back to the enum with findValue; setCallInterceptionEnabled stores
     * getValue(), so a round trip depends on those two staying in step.
     */
    public static PrefsEnum.CallInterceptionState isCallInterceptionEnabled() {
        return PrefsEnum.CallInterceptionState.findValue(Prefs2.getInt(Prefs2.PF.CALL_INTERCEPTION));
    }

    public static void setCallInterceptionEnabled(PrefsEnum.CallInterceptionState val) {
        Prefs2.setInt(Prefs2.PF.CALL_INTERCEPTION, val.getValue());
    }

    public static boolean isAutoStartupMode() {
        return Prefs2.getBoolean(Prefs2.PF.AUTO_STARTUP_MODE);
    }

    public static void setAutoStartupMode(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.AUTO_STARTUP_MODE, val);
    }

    public static void setEnableApllicationOnModeChange(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.ENABLE_APPLICATION_ON_MODE_CHANGE, val);
    }

    public static boolean getEnableApllicationOnModeChange() {
        return Prefs2.getBoolean(Prefs2.PF.ENABLE_APPLICATION_ON_MODE_CHANGE);
    }

    public static void setChatNotifications(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.ENABLE_CHAT_NOTIFICATIONS, val);
    }

    public static boolean getChatNotifications() {
        return Prefs2.getBoolean(Prefs2.PF.ENABLE_CHAT_NOTIFICATIONS);
    }

    public static boolean getEnableAutoStartupModeChange() {
        return Prefs2.getBoolean(Prefs2.PF.ENABLE_AUTO_STARTUP_MODE_CHANGE);
    }

    public static void setEnableAutoStartupModeChange(boolean val) {
        Prefs2.setBoolean(Prefs2.PF.ENABLE_AUTO_STARTUP_MODE_CHANGE, val);
    }

    public static boolean isFirstCMSConnection() {
        return Prefs2.getBoolean(Prefs2.PF.FIRST_CSM_CONNECTION);
    }

    /**
     * Takes no argument and always writes false, so after the first call isFirstCMSConnection
     * reports false until something else writes the key.
     */
    public static void setFirstCMSConnection() {
        Prefs2.setBoolean(Prefs2.PF.FIRST_CSM_CONNECTION, false);
    }

    /**
     * Stores the connection type as a raw int with no check on its range; any int value is kept as
     * given.
     */
    public static void setConnectionType(int connectionType) {
        Prefs2.setInt(Prefs2.PF.CONNECTION_TYPE, connectionType);
    }

    public static int getConnectionType() {
        return Prefs2.getInt(Prefs2.PF.CONNECTION_TYPE);
    }

    public static String getDeviceRegistrationID() {
        return Prefs2.getString(Prefs2.PF.DEVICE_REGISTRATION_ID);
    }

    public static void setDeviceRegistrationID(String deviceRegistrationID) {
        Prefs2.setString(Prefs2.PF.DEVICE_REGISTRATION_ID, deviceRegistrationID);
    }

    public static boolean getPushMode() {
        return Prefs2.getBoolean(Prefs2.PF.PUSH_MODE_ACTIVE);
    }

    /**
     * Logs under "MVApp" rather than TAG, so these lines appear under a different tag from the
     * rest of this class.
     */
    public static void setPushMode(boolean val) {
        Log.d("MVApp", "setPushMode: " + val);
        Prefs2.setBoolean(Prefs2.PF.PUSH_MODE_ACTIVE, val);
    }

    public static int getInCallStreamVolume() {
        return Prefs2.getInt(Prefs2.PF.IN_CALL_STREAM_VOLUME);
    }

    public static void setInCallStreamVolume(int val) {
        Prefs2.setInt(Prefs2.PF.IN_CALL_STREAM_VOLUME, val);
    }

    public static int getInCallAudioEngineVolume() {
        return Prefs2.getInt(Prefs2.PF.IN_CALL_AUDIO_ENGINE_VOLUME);
    }

    public static void setInCallAudioEngineVolume(int val) {
        Prefs2.setInt(Prefs2.PF.IN_CALL_AUDIO_ENGINE_VOLUME, val);
    }

    public static boolean getPushModeCallState() {
        return Prefs2.getBoolean(Prefs2.PF.PUSH_MODE_CALL);
    }

    public static void setPushModeCallState(boolean val) {
        Log.d("MVApp", "setPushModeCallState: " + val);
        Prefs2.setBoolean(Prefs2.PF.PUSH_MODE_CALL, val);
    }

    /**
     * Rebuilds the push-call parameters from the same eight keys that setPushModeCallParams
     * writes; if nothing was written first, each field holds whatever Prefs2 returns for an empty
     * key.
     */
    public static C2dmCallParams getPushModeCallParams() {
        C2dmCallParams c2dmCallParams = new C2dmCallParams();

        c2dmCallParams.setCallId(Prefs2.getString(Prefs2.PF.PUSH_MODE_CALL_ID));
        c2dmCallParams.setCallerId(Prefs2.getString(Prefs2.PF.PUSH_MODE_CALLER_ID));
        c2dmCallParams.setFromTag(Prefs2.getString(Prefs2.PF.PUSH_MODE_FROM));
        c2dmCallParams.setToTag(Prefs2.getString(Prefs2.PF.PUSH_MODE_TO));
        c2dmCallParams.setMvpnsSipHost(Prefs2.getString(Prefs2.PF.PUSH_MODE_SIP_HOST));
        c2dmCallParams.setMvpnsSipPort(Prefs2.getString(Prefs2.PF.PUSH_MODE_SIP_PORT));
        c2dmCallParams.setSswTransportType(Prefs2.getString(Prefs2.PF.PUSH_MODE_TRNASPORT_TYPE));
        c2dmCallParams.setTimestamp(Prefs2.getLong(Prefs2.PF.PUSH_TIMESTAMP));

        // Reading the parameters also marks push-mode call state as true, so every call to this
        // getter has that side effect, even if the caller only wants to inspect the fields.
        setPushModeCallState(true);

        return c2dmCallParams;
    }

    /**
     * Writes all eight push-call fields in order; the SIP port is kept as a string, and the
     * timestamp as a long under PUSH_TIMESTAMP.
     */
    public static void setPushModeCallParams(String callId, String callerId, String from, String to,
                                             String mvpnsSipHost, String mvpnsSipPort, String sswTransportType, long timestamp) {
        Prefs2.setString(Prefs2.PF.PUSH_MODE_CALL_ID, callId);
        Prefs2.setString(Prefs2.PF.PUSH_MODE_CALLER_ID, callerId);
        Prefs2.setString(Prefs2.PF.PUSH_MODE_FROM, from);
        Prefs2.setString(Prefs2.PF.PUSH_MODE_TO, to);
        Prefs2.setString(Prefs2.PF.PUSH_MODE_SIP_HOST, mvpnsSipHost);
        Prefs2.setString(Prefs2.PF.PUSH_MODE_SIP_PORT, mvpnsSipPort);
        Prefs2.setString(Prefs2.PF.PUSH_MODE_TRNASPORT_TYPE, sswTransportType);
        Prefs2.setLong(Prefs2.PF.PUSH_TIMESTAMP, timestamp);
    }

    /**
     * Pairs with getUsername; both use UPC_USERNAME, which the legacy migration below also fills.
     */
    public static void setUserName(String userName) {
        Prefs2.setString(Prefs2.PF.UPC_USERNAME, userName);
    }

    public static String getUsername() {
        return Prefs2.getString(Prefs2.PF.UPC_USERNAME);
    }

    public static void setRememberMe(boolean rememberme) {
        Prefs2.setBoolean(Prefs2.PF.UPC_REMEMBER_ME, rememberme);
    }

    public static boolean getRememberMe() {
        return Prefs2.getBoolean(Prefs2.PF.UPC_REMEMBER_ME);
    }

    public static void setAccessToken(String accessToken) {
        Prefs2.setString(Prefs2.PF.GVT_ACCESS_TOKEN, accessToken);
    }

    public static String getAccessToken() {
        return Prefs2.getString(Prefs2.PF.GVT_ACCESS_TOKEN);
    }

    public static void setLoginPhoneNumber(String phoneNumber) {
        Prefs2.setString(Prefs2.PF.GVT_LOGIN_PHONE_NUMBER, phoneNumber);
    }

    public static String getLoginPhoneNumber() {
        return Prefs2.getString(Prefs2.PF.GVT_LOGIN_PHONE_NUMBER);
    }

    public static void setDomain(String domain) {
        Prefs2.setString(Prefs2.PF.UPC_DOMAIN, domain);
    }

    public static String getDomain() {
        return Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
    }

    public static void setCustomerId(String customerId) {
        Prefs2.setString(Prefs2.PF.UPC_CUSTOMER_ID, customerId);
    }

    public static String getCustomerId() {
        return Prefs2.getString(Prefs2.PF.UPC_CUSTOMER_ID);
    }

    /**
     * Kept apart from UPC_CUSTOMER_ID, so the current and the last customer id can hold different
     * values.
     */
    public static void setLastCustomerId(String customerId) {
        Prefs2.setString(Prefs2.PF.LAST_CUSTOMER_ID, customerId);
    }

    public static String getLastCustomerId() {
        return Prefs2.getString(Prefs2.PF.LAST_CUSTOMER_ID);
    }

    /**
     * This method and the ones after it take a customer id and pass it to Prefs2, so each customer
     * has its own activation, UUID, T&C, rating and Wi-Fi disclaimer values under the same PF key.
     */
    public static boolean isActivated(String customerId) {
        return Prefs2.getBoolean(Prefs2.PF.UPC_ACTIVATE, customerId);
    }

    public static void setActivated(String customerId, boolean isActivated) {
        Prefs2.setBoolean(Prefs2.PF.UPC_ACTIVATE, customerId, isActivated);
    }

    public static String getUUID(String customerId) {
        return Prefs2.getString(Prefs2.PF.UPC_UUID, customerId);
    }

    public static void setUUID(String customerId, String uuid) {
        Prefs2.setString(Prefs2.PF.UPC_UUID, customerId, uuid);
    }

    public static boolean isTAndCApproved(String customerId) {
        return Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C, customerId);
    }

    public static void setTAndCApproved(String customerId, boolean approved) {
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, customerId, approved);
    }

    /**
     * Returns a long that setShowAppRatingMessage stores as a time; the migration below writes -1
     * here when the old value could not be read.
     */
    public static long getShowAppRatingMessage(String customerId) {
        return Prefs2.getLong(Prefs2.PF.UPC_APP_RATING_MESSAGE, customerId);
    }

    public static void setShowAppRatingMessage(String customerId, long time) {
        Prefs2.setLong(Prefs2.PF.UPC_APP_RATING_MESSAGE, customerId, time);
    }

    public static int getAppRatingInitialMessageInterval(String customerId) {
        return Prefs2.getInt(Prefs2.PF.UPC_APP_INITIAL_MESSAGE_INTERVAL, customerId);
    }

    public static void setAppRatingInitialMessageInterval(String customerId, int interval) {
        Prefs2.setInt(Prefs2.PF.UPC_APP_INITIAL_MESSAGE_INTERVAL, customerId, interval);
    }

    public static int getAppRatingSecondaryMessageInterval(String customerId) {
        return Prefs2.getInt(Prefs2.PF.UPC_APP_SECONDERY_MESSAGE_INTERVAL, customerId);
    }

    public static void setAppRatingSecondaryMessageInterval(String customerId, int interval) {
        Prefs2.setInt(Prefs2.PF.UPC_APP_SECONDERY_MESSAGE_INTERVAL, customerId, interval);
    }

    public static boolean isWifiDisclaimerMessageApproved(String customerId) {
        return Prefs2.getBoolean(Prefs2.PF.UPC_WIFI_DISCLAIMER_MESSAGE, customerId);
    }

    public static void setWifiDisclaimerMessageApproved(String customerId, boolean approved) {
        Prefs2.setBoolean(Prefs2.PF.UPC_WIFI_DISCLAIMER_MESSAGE, customerId, approved);
    }

    /**
     * The counter is stored without a customer id, so it is shared by every customer on the
     * device.
     */
    public static void setOfflineModeCounter(int offlineModeCounter) {
        Prefs2.setInt(Prefs2.PF.UPC_OFFLINE_MODE_COUNTER, offlineModeCounter);
    }

    public static int getOfflineModeCounter() {
        return Prefs2.getInt(Prefs2.PF.UPC_OFFLINE_MODE_COUNTER);
    }

    public static void setOfflineModeMaxCounter(int offlineModeConterMax) {
        Prefs2.setInt(Prefs2.PF.UPC_OFFLINE_MODE_MAX_COUNTER, offlineModeConterMax);
    }

    /**
     * Starts from the value in the upc_offline_mode_max_counter string resource and lets a stored
     * value override it. For example, with the resource "5" and a stored -1 the result is 5, and
     * with a stored 3 it is 3.
     */
    public static int getOfflineModeMaxCounter() {
        int defaultValue = 0;
        try {
            // Integer.valueOf throws NumberFormatException on a non-numeric resource; the catch
            // leaves defaultValue at 0, and the method goes on to the stored value.
            defaultValue = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.upc_offline_mode_max_counter));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int offlineModeConterMax = Prefs2.getInt(Prefs2.PF.UPC_OFFLINE_MODE_MAX_COUNTER);
        // A stored -1 counts as "not set", so only a value other than -1 replaces the resource
        // default.
        if (offlineModeConterMax != -1) {
            defaultValue = offlineModeConterMax;
        }
        return defaultValue;
    }

    /**
     * Stores a process id as a plain int; nothing here checks it against the running process.
     */
    public static void setMainProcessId(int processId) {
        Prefs2.setInt(Prefs2.PF.MAIN_PROCESS_ID, processId);
    }

    public static int getMainProcessId() {
        return Prefs2.getInt(Prefs2.PF.MAIN_PROCESS_ID);
    }

    public static int getLastVibrateTypeRingerSettings() {
        return Prefs2.getInt(Prefs2.PF.LAST_VIBRATE_TYPE_RINGER_SETTINGS);
    }

    public static void setLastVibrateTypeRingerSettings(int val) {
        Prefs2.setInt(Prefs2.PF.LAST_VIBRATE_TYPE_RINGER_SETTINGS, val);
    }

    public static int getLastVibrateTypeNotificationSettings() {
        return Prefs2.getInt(Prefs2.PF.LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS);
    }

    public static void setLastVibrateTypeNotificationSettings(int val) {
        Prefs2.setInt(Prefs2.PF.LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS, val);
    }

    /**
     * Falls back to DIALPAD whenever the stored name cannot become a TabItem.
     */
    public static PicoStartTabFragment.TabItem getFirstActivityToDisplay() {
        String tabName = Prefs2.getString(Prefs2.PF.FIRST_ACTIVITY_TO_DISPLAY);
        PicoStartTabFragment.TabItem item = PicoStartTabFragment.TabItem.DIALPAD;

        try {
            // valueOf throws IllegalArgumentException for a name that is not in the enum and
            // NullPointerException for null, and the catch below handles both. For example, a
            // stored "CONTACTS" that is no longer a tab gives DIALPAD.
            item = PicoStartTabFragment.TabItem.valueOf(tabName);
        } catch (Exception e) {
            Log.d(TAG, "First activity has been set to:" + tabName + " which is not supported anymore, opening dialpad instead");
        }

        return item;
    }

    /**
     * Stores tabItem.name(), the same form that valueOf in the getter expects.
     */
    public static void setFirstActivityToDisplay(PicoStartTabFragment.TabItem tabItem) {
        Prefs2.setString(Prefs2.PF.FIRST_ACTIVITY_TO_DISPLAY, tabItem.name());
    }

    /**
     * Same int-code scheme as call interception: setLocalConnectionPolicy stores getValue(), and
     * findValue maps it back here.
     */
    public static ConnectionManager.LocalConnectionPolicy getLocalConnectionPolicy() {
        return ConnectionManager.LocalConnectionPolicy.findValue(Prefs2.getInt(Prefs2.PF.LOCAL_CONNECTION_POLICY));
    }

    public static void setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy policy) {
        Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, policy.getValue());
    }

    /**
     * Stores a long time value; nothing here sets its unit or compares it with the clock.
     */
    public static long getLastQosErrorMessageTime() {
        return Prefs2.getLong(Prefs2.PF.LAST_QOS_ERROR_MESSAGE_TIME);
    }

    public static void setLastQosErrorMessageTime(long val) {
        Prefs2.setLong(Prefs2.PF.LAST_QOS_ERROR_MESSAGE_TIME, val);
    }

    /**
     * Called to bring older stored data up to date: it first turns on encryption, then copies old
     * plain-key entries into the PF-keyed ones.
     */
    public static void checkForUnencryptedPrefs() {
        // Sets the flag before calling setEncrypt, and skips the block once the flag reads true,
        // so on later calls setEncrypt is not reached again.
        if (!Prefs2.getBoolean(Prefs2.PF.APP_PREFS_ENABLE_ENCRYPTION)) {
            Prefs2.setBoolean(Prefs2.PF.APP_PREFS_ENABLE_ENCRYPTION, true);
            Prefs2.setEncrypt();
        }
        // migrate when the new domain entry is missing but the old one exists
        if ((Prefs2.getString(Prefs2.PF.UPC_DOMAIN) == null) && (Prefs2.getString("upc_domain") != null)) {
            // copy all the old preferences
            Log.d(TAG, "copying old prefs to new prefs");
            // The old entries live under literal key strings, not under PF keys, so they are read
            // with the String overloads of Prefs2.
            String domain = Prefs2.getString("upc_domain");
            String userName = Prefs2.getString("upc_username");
            String customerId = Prefs2.getString("upc_customer_id");
            // Per-customer old keys are the base name with the customer id appended. For example,
            // a customer id of "42" gives "upc_uuid42", and a null id gives "upc_uuidnull" by Java
            // string concatenation.
            String uuid = Prefs2.getString("upc_uuid" + customerId);
            boolean activated = Prefs2.getBoolean("upc_activate" + customerId);
            boolean wifidisclaimer = Prefs2.getBoolean("upc_wifi_disclaimer_message" + customerId);
            boolean tandc = Prefs2.getBoolean("upc_t_and_c" + customerId);
            // These three flags are read with true as the second argument, unlike the per-customer
            // flags above, which are read without one.
            boolean rememberme = Prefs2.getBoolean("upc_remember_me", true);
            boolean autostartupmode = Prefs2.getBoolean("auto_startup_mode", true);
            boolean enableonmodechange = Prefs2.getBoolean("enable_application_on_mode_change", true);
            // these stored values may be either long/int or string
            long upcAppRatingMessage = -1;
            // Tries the long read first, then on any exception reads the entry as a string and
            // parses it. For example, a stored "1500" makes getLong throw and then parses to 1500.
            try {
                upcAppRatingMessage = Prefs2.getLong("upc_app_rating_message" + customerId);
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
                try {
                    String tmp = Prefs2.getString("upc_app_rating_message" + customerId);
                    Log.d(TAG, "tmp = " + tmp);
                    // Long.parseLong throws on null or non-numeric text, and the inner catch then
                    // leaves -1 as the value to migrate.
                    upcAppRatingMessage = Long.parseLong(tmp);
                } catch (Exception inner_e) {
                    Log.d(TAG, "" + inner_e.getMessage());
                    upcAppRatingMessage = -1;
                }
            }
            // Same two-step read as the rating time, but as an int; an entry that is neither an
            // int nor a numeric string ends up as -1.
            int upcAppInitialMessageInterval = -1;
            try {
                upcAppInitialMessageInterval = Prefs2.getInt("upc_app_rating_initial_message_interval" + customerId);
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
                try {
                    String tmp = Prefs2.getString("upc_app_rating_initial_message_interval" + customerId);
                    Log.d(TAG, "tmp = " + tmp);
                    upcAppInitialMessageInterval = Integer.parseInt(tmp);
                } catch (Exception inner_e) {
                    Log.d(TAG, "" + inner_e.getMessage());
                    upcAppInitialMessageInterval = -1;
                }
            }
            // Same fallback again for the secondary interval; each of the three reads fails or
            // succeeds on its own, so one bad entry does not block the others.
            int upcAppSecondaryMessageInterval = -1;
            try {
                upcAppSecondaryMessageInterval = Prefs2.getInt("upc_app_rating_secondary_message_interval" + customerId);
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
                try {
                    String tmp = Prefs2.getString("upc_app_rating_secondary_message_interval" + customerId);
                    Log.d(TAG, "tmp = " + tmp);
                    upcAppSecondaryMessageInterval = Integer.parseInt(tmp);
                } catch (Exception inner_e) {
                    Log.d(TAG, "" + inner_e.getMessage());
                    upcAppSecondaryMessageInterval = -1;
                }
            }

            // display values for debug purposes
            Log.d(TAG, "domain " + domain);
            // These log lines include the user name, customer id and UUID, since they print every
            // migrated value.
            Log.d(TAG, "username " + userName);
            Log.d(TAG, "upc_customer_id " + customerId);
            Log.d(TAG, "upc_uuid " + uuid);
            Log.d(TAG, "upc_wifi_disclaimer_message " + wifidisclaimer);
            Log.d(TAG, "upc_activate " + activated);
            Log.d(TAG, "upc_t_and_c " + tandc);
            Log.d(TAG, "upc_remember_me " + rememberme);
            Log.d(TAG, "upc_app_rating_message " + upcAppRatingMessage);
            Log.d(TAG, "upc_app_rating_initial_message_interval " + upcAppInitialMessageInterval);
            Log.d(TAG, "upc_app_rating_secondary_message_interval " + upcAppSecondaryMessageInterval);
            Log.d(TAG, "auto_startup_mode " + autostartupmode);
            Log.d(TAG, "enable_application_on_mode_change " + enableonmodechange);

            // and re-set value to use the proper set methods on all the preferences
            Prefs.setDomain(domain);
            Prefs.setUserName(userName);
            // Each per-customer setter below gets customerId passed in, so these values land under
            // the new per-customer form of the key for the same customer.
            Prefs.setCustomerId(customerId);
            Prefs.setTAndCApproved(customerId, tandc);
            Prefs.setUUID(customerId, uuid);
            Prefs.setActivated(customerId, activated);
            Prefs.setRememberMe(rememberme);
            Prefs.setAutoStartupMode(autostartupmode);
            Prefs.setEnableApllicationOnModeChange(enableonmodechange);
            Prefs.setWifiDisclaimerMessageApproved(customerId, wifidisclaimer);
            Prefs.setAppRatingInitialMessageInterval(customerId, upcAppInitialMessageInterval);
            Prefs.setAppRatingSecondaryMessageInterval(customerId, upcAppSecondaryMessageInterval);
            // Migrated last; a value that could not be read is written as -1 rather than skipped.
            Prefs.setShowAppRatingMessage(customerId, upcAppRatingMessage);
        }
    }

    /**
     * Returns null unchanged; if AESUtil.encrypt throws GeneralSecurityException or IOException,
     * the stack trace is printed and the plain input is returned.
     */
    private static String encryptString(String encryptThis) {
        if (encryptThis != null) {
            try {
                return AESUtil.encrypt(encryptThis);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return encryptThis;
    }

    /**
     * Mirrors encryptString: null passes through, and on a GeneralSecurityException or IOException
     * the input is returned as it came in.
     */
    private static String decryptString(String decryptThis) {
        if (decryptThis != null) {
            try {
                decryptThis = AESUtil.decrypt(decryptThis);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return decryptThis;
    }

    /**
     * Stores the ring state as its name(), which getDeviceRingState parses with valueOf.
     */
    public static void setDeviceRingState(RingManager.DeviceRingState ringState) {
        Prefs2.setString(Prefs2.PF.DEVICE_RING_STATE, ringState.name());
    }

    /**
     * Unlike getFirstActivityToDisplay there is no fallback here: valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null, and the
     * exception reaches the caller.
     */
    public static RingManager.DeviceRingState getDeviceRingState() {
        return RingManager.DeviceRingState.valueOf(Prefs2.getString(Prefs2.PF.DEVICE_RING_STATE));
    }

    public static void setDeviceVibrateState(RingManager.DeviceVibrateState vibrateState) {
        Prefs2.setString(Prefs2.PF.DEVICE_VIBRATE_STATE, vibrateState.name());
    }

    /**
     * Same as getDeviceRingState: an unknown or missing stored name makes valueOf throw, and the
     * exception reaches the caller.
     */
    public static RingManager.DeviceVibrateState getDeviceVibrateState() {
        return RingManager.DeviceVibrateState.valueOf(Prefs2.getString(Prefs2.PF.DEVICE_VIBRATE_STATE));
    }

}
