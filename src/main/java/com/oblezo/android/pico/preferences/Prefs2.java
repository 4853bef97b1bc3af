/*
 * Typed static accessors over the key-value preference store inherited from BasePrefs. Each
 * accessor takes a PF entry (value type plus default) or a PEF entry (type, target class,
 * default). It checks that the entry's declared type matches the accessor, builds the storage key
 * from the entry's name plus an optional subKey suffix, and delegates to the matching base get or
 * put helper. On a type mismatch it logs an error and returns a sentinel or skips the write.
 * CLASS_JSON entries are turned into JSON text with Gson and kept in a string slot; ENUM entries
 * go through the base enum helpers together with their enum class.
 */
package com.oblezo.android.pico.preferences;

import android.util.Log;

import com.google.gson.Gson;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.pico.location.LocationHolder;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.resource.LanguageManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * All members are static and keep no state of their own; every read and write goes straight
 * through the inherited BasePrefs helpers.
 */
public class Prefs2 extends BasePrefs {
    private static final String TAG = "Prefs";

    public static String getString(PF pfObject) {
        return getString(pfObject, null);
    }

    /**
     * Reads a STRING entry, optionally scoped by subKey so one entry can hold several values, e.g.
     * PF.SIP_USERNAME with subKey "2" is stored under "SIP_USERNAME2".
     */
    public static String getString(PF pfObject, String subKey) {
        // A wrong entry type yields null, which a caller cannot tell apart from a stored or
        // default null.
        if (pfObject.getType() != PrefsFunctionType.STRING) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return null;
        }
        // A null subKey becomes "", so the key is just the entry name. With no separator, keys
        // must stay distinct: PF.AVAILABLE_LANGUAGES with subKey "_OBJECT" would give the same key
        // as PEF.AVAILABLE_LANGUAGES_OBJECT.
        if (subKey == null) {
            subKey = "";
        }
        // STRING entries declare a String or null default, so this cast holds for every PF of that
        // type.
        String defaultValue = (String) pfObject.getDefaultValue();
        return getString(pfObject.name() + subKey, defaultValue);
    }

    public static void setString(PF pfObject, String value) {
        setString(pfObject, null, value);
    }

    /**
     * Writes a STRING entry under the same name-plus-subKey key that getString reads, so both
     * sides must pass the same subKey.
     */
    public static void setString(PF pfObject, String subKey, String value) {
        // On a mismatch nothing is written; the only trace is the log line.
        if (pfObject.getType() != PrefsFunctionType.STRING) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        putString(pfObject.name() + subKey, value);
    }

    public static int getInt(PF pfObject) {
        return getInt(pfObject, null);
    }

    /**
     * Reads an INT entry; the default comes from the entry's declaration when the key is absent.
     */
    public static int getInt(PF pfObject, String subKey) {
        if (pfObject.getType() != PrefsFunctionType.INT) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            // The -1 sentinel equals the declared default of entries such as LOG_LEVEL and
            // CONNECTION_TYPE, so -1 alone does not show a misuse.
            return -1;
        }
        if (subKey == null) {
            subKey = "";
        }
        // Unboxes the declared default; an INT entry whose default is not an Integer would throw
        // ClassCastException here.
        int defaultValue = (int) pfObject.getDefaultValue();
        return getInt(pfObject.name() + subKey, defaultValue);
    }

    public static void setInt(PF pfObject, int value) {
        setInt(pfObject, null, value);
    }

    /**
     * Writes an INT entry under name plus subKey, e.g. IN_CALL_STREAM_VOLUME with subKey null goes
     * to key "IN_CALL_STREAM_VOLUME".
     */
    public static void setInt(PF pfObject, String subKey, int value) {
        if (pfObject.getType() != PrefsFunctionType.INT) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        putInt(pfObject.name() + subKey, value);
    }

    public static long getLong(PF pfObject) {
        return getLong(pfObject, null);
    }

    /**
     * Reads a LONG entry using the entry's declared default for an absent key.
     */
    public static long getLong(PF pfObject, String subKey) {
        if (pfObject.getType() != PrefsFunctionType.LONG) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            // A mismatch returns -1, not the entry's default.
            return -1;
        }
        if (subKey == null) {
            subKey = "";
        }
        // LONG entries declare their defaults as int literals such as 0, which box to Integer, so
        // the default is unboxed as int and widened to long for the lookup. A default written as a
        // long literal would fail this cast.
        int defaultValue = (int) pfObject.getDefaultValue();
        return getLong(pfObject.name() + subKey, defaultValue);
    }

    public static void setLong(PF pfObject, long value) {
        setLong(pfObject, null, value);
    }

    /**
     * Writes a LONG entry; the value keeps its full 64-bit range even though the defaults are
     * ints.
     */
    public static void setLong(PF pfObject, String subKey, long value) {
        if (pfObject.getType() != PrefsFunctionType.LONG) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        putLong(pfObject.name() + subKey, value);
    }

    public static boolean getBoolean(PF pfObject) {
        return getBoolean(pfObject, null);
    }

    /**
     * Reads a BOOLEAN entry, falling back to its declared default.
     */
    public static boolean getBoolean(PF pfObject, String subKey) {
        if (pfObject.getType() != PrefsFunctionType.BOOLEAN) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            // The false sentinel matches the default of most BOOLEAN entries, so it cannot be told
            // apart from a real false.
            return false;
        }
        if (subKey == null) {
            subKey = "";
        }
        // Unboxes the declared default; AUTO_STARTUP_MODE's default is the resource-derived value
        // fixed when PF was first loaded.
        boolean defaultValue = (boolean) pfObject.getDefaultValue();
        return getBoolean(pfObject.name() + subKey, defaultValue);
    }

    public static void setBoolean(PF pfObject, boolean value) {
        setBoolean(pfObject, null, value);
    }

    public static void setBoolean(PF pfObject, String subKey, boolean value) {
        if (pfObject.getType() != PrefsFunctionType.BOOLEAN) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        // Stores under name plus subKey; a read with a different subKey will not see this value.
        putBoolean(pfObject.name() + subKey, value);
    }

    public static List<String> getStringList(PF pfObject) {
        return getStringList(pfObject, null);
    }

    /**
     * Reads a STRING_ARRAY entry. The entry's declared default is not consulted; absent keys are
     * handled entirely by the base getStringList.
     */
    public static List<String> getStringList(PF pfObject, String subKey) {
        if (pfObject.getType() != PrefsFunctionType.STRING_ARRAY) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return null;
        }
        if (subKey == null) {
            subKey = "";
        }
        // Unlike the scalar getters, no default argument is passed here.
        return getStringList(pfObject.name() + subKey);
    }

    public static void setStringList(PF pfObject, List<String> value) {
        setStringList(pfObject, null, value);
    }

    /**
     * Writes a list under name plus subKey through the base putStringList.
     */
    public static void setStringList(PF pfObject, String subKey, List<String> value) {
        if (pfObject.getType() != PrefsFunctionType.STRING_ARRAY) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        putStringList(pfObject.name() + subKey, value);
    }

    /** Enum Utilities */
    public static Enum<?> getEnum(PEF pfObject) {
        return getEnum(pfObject, null);
    }

    /**
     * PEF entries carry their type through getFunctionType rather than getType, but the check and
     * key building follow the PF accessors.
     */
    public static Enum<?> getEnum(PEF pfObject, String subKey) {
        if (pfObject.getFunctionType() != PrefsFunctionType.ENUM) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getFunctionType() + " is wrong");
            // A mismatch returns null, which also matches what a missing CLASS_JSON value yields.
            return null;
        }
        if (subKey == null) {
            subKey = "";
        }
        Enum<?> defaultValue = (Enum<?>) pfObject.getDefaultValue();
        // Passes the entry's enum class along with the default so the base helper can resolve the
        // stored value into a constant of that class, e.g. STUN_SETTING resolves within
        // Enums.UserControlled with DISABLED as fallback.
        return getEnum(pfObject.name() + subKey, pfObject.getFunctionClass(), defaultValue);
    }

    public static void setEnum(PEF pfObject, Enum<?> value) {
        setEnum(pfObject, null, value);
    }

    /**
     * Writes an ENUM entry; the entry's class is not passed on, so callers must supply a constant
     * of the declared enum type for reads to resolve it.
     */
    public static void setEnum(PEF pfObject, String subKey, Enum<?> value) {
        if (pfObject.getFunctionType() != PrefsFunctionType.ENUM) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getFunctionType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        putEnum(pfObject.name() + subKey, value);
    }

    /** Json class Utilities */
    public static Object getClassJson(PEF pfObject) {
        return getClassJson(pfObject, null);
    }

    /**
     * Reads a CLASS_JSON entry by fetching the JSON string stored under name plus subKey and
     * parsing it into the entry's declared class.
     */
    public static Object getClassJson(PEF pfObject, String subKey) {
        if (pfObject.getFunctionType() != PrefsFunctionType.CLASS_JSON) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getFunctionType() + " is wrong");
            return null;
        }
        if (subKey == null) {
            subKey = "";
        }
        // Every CLASS_JSON entry declares a null default, so an absent key gives null and skips
        // parsing.
        String defaultValue = (String) pfObject.getDefaultValue();
        String prepersistedValue = getString(pfObject.name() + subKey, defaultValue);
        Object o;
        if (prepersistedValue != null) {
            // A fresh Gson instance is built on each call; a malformed stored string makes
            // fromJson throw, and nothing here catches it.
            o = new Gson().fromJson(prepersistedValue, pfObject.getFunctionClass());
        } else {
            o = null;
        }
        return o;
    }

    public static void setClassJson(PEF pfObject, Object value) {
        setClassJson(pfObject, null, value);
    }

    /**
     * Stores an object as JSON text in the string slot that getClassJson reads back.
     */
    public static void setClassJson(PEF pfObject, String subKey, Object value) {
        if (pfObject.getFunctionType() != PrefsFunctionType.CLASS_JSON) {
            Log.e(TAG, "incorrect Prefs function " + pfObject + " the type " + pfObject.getFunctionType() + " is wrong");
            return;
        }
        if (subKey == null) {
            subKey = "";
        }
        String data;
        // A null value is passed to putString as null rather than being serialized by Gson into
        // the text "null".
        if (value == null) {
            data = null;
        } else {
            // Serializes with the value's runtime class, so subclass fields are written. Reading
            // back uses the declared PEF class, and Gson ignores fields that class lacks.
            data = new Gson().toJson(value, value.getClass());
        }
        putString(pfObject.name() + subKey, data);
    }

    /**
     * Delegates to the base updateToEncrypt with no entry-level checks.
     */
    public static void setEncrypt() {
        updateToEncrypt();
    }

    /**
     * Stores the given string under PF.SIM_ID with no subKey.
     */
    public static void setSimID(String nativeSip) {
        setString(PF.SIM_ID, nativeSip);
    }

    public static String getSimID() {
        return getString(PF.SIM_ID);
    }

    public static boolean contains(String key) {
        return false;
    }

    /**
     * Debug dump that logs every PF entry's value through getString.
     */
    public static void printAllPrefsStrings() {
        // getDeclaredFields on an enum returns the constants plus its private fields and the
        // compiler-generated values array, so each name is checked with valueOf.
        for (Field undeclaredField : PF.class.getDeclaredFields()) {
            PF tempPFobj = null;
            try {
                // valueOf throws IllegalArgumentException for names that are not constants,
                // leaving tempPFobj null so the field is skipped.
                tempPFobj = PF.valueOf(undeclaredField.getName());
            } catch (Exception e) { /*donnot print undeclared fields*/ }
            if (tempPFobj != null) {
                try {
                    // For entries that are not STRING, getString logs a type error and returns
                    // null, so those lines print "null" rather than the stored value.
                    Log.d(TAG, "pfObject name:" + tempPFobj.name() + " value: " + Prefs2.getString(tempPFobj));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entries whose values need a target class: CLASS_JSON entries name the class Gson parses
     * into, and ENUM entries name the enum their stored value resolves to.
     */
    public enum PEF {

        AVAILABLE_LANGUAGES_OBJECT(PrefsFunctionType.CLASS_JSON, LanguageManager.DomainLanguageList.class, null),

        /* Object */
        VIDEO_CODEC_LIST(PrefsFunctionType.CLASS_JSON, VideoCodecList.class, null),

        COMMERCIAL_MESSAGE(PrefsFunctionType.CLASS_JSON, CommercialMessageObject.class, null),

        /* Enum */
        CONTACT_LIST_STATE(PrefsFunctionType.ENUM, ContactListFragment.ContactScreenType.class, ContactListFragment.ContactScreenType.NATIVE),
        /**
         * For ENUM entries the default must be a constant of the declared class, since getEnum
         * passes both together.
         */
        STUN_SETTING(PrefsFunctionType.ENUM, Enums.UserControlled.class, Enums.UserControlled.DISABLED),
        /**
         * The BooleanExtended default NOT_INITIALIZE gives a third state besides yes and no before
         * the user or code sets one.
         */
        USE_SPECIFIC_RINGTONE(PrefsFunctionType.ENUM, Enums.BooleanExtended.class, Enums.BooleanExtended.NOT_INITIALIZE),
        VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN(PrefsFunctionType.ENUM, Enums.BooleanExtended.class, Enums.BooleanExtended.NOT_INITIALIZE),
        VIDEO_SETTING(PrefsFunctionType.ENUM, Enums.UserControlled.class, Enums.UserControlled.DISABLED),
        SBB_LOGIN_STATE(PrefsFunctionType.ENUM, SBBLoginActivity.SBBLoginState.class, SBBLoginActivity.SBBLoginState.SPLASH),

        /**
         * Appended after the enum entries; since keys come from name(), the order of constants
         * does not affect storage.
         */
        EMERGENCY_CALLS_LAST_LOCATION(PrefsFunctionType.CLASS_JSON, LocationHolder.class, null),
        START_FRAGMENT_STATE(PrefsFunctionType.ENUM, StartFragment.StartFragmentState.class, StartFragment.StartFragmentState.DIALPAD)
        ;

        /**
         * Compared by each PEF accessor to reject entries of the wrong kind.
         */
        private final PrefsFunctionType prefsFunctionType;

        /**
         * Target class for Gson parsing or enum resolution.
         */
        private final Class<?> prefsFunctionClass;

        /**
         * Null for every CLASS_JSON entry here; an enum constant for every ENUM entry.
         */
        private final Object defaultValue;

        PEF(PrefsFunctionType prefsFunctionType, Class<?> prefsFunctionClass, Object defaultValue) {
            this.prefsFunctionType = prefsFunctionType;
            this.prefsFunctionClass = prefsFunctionClass;
            this.defaultValue = defaultValue;
        }

        public PrefsFunctionType getFunctionType() {
            return prefsFunctionType;
        }

        public Class<?> getFunctionClass() {
            return prefsFunctionClass;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

    }

    /**
     * Scalar and list entries. Each constant's name() is its storage key, so renaming a constant,
     * e.g. lowercase uniqueUserId, moves it to a new key and leaves values stored under the old
     * key unread.
     */
    public enum PF {

        DEFAULT_DIALER_PERMISSION_INIT(PrefsFunctionType.BOOLEAN, false),
        BUILD_NUMBER(PrefsFunctionType.STRING, ""),
        /**
         * The -1 default equals getInt's mismatch sentinel.
         */
        LOG_LEVEL(PrefsFunctionType.INT, -1),
        SYNC_FLAG(PrefsFunctionType.BOOLEAN, false),
        FIRST_SYNC_FLAG(PrefsFunctionType.BOOLEAN, true),
        LAST_DOMAIN_ID(PrefsFunctionType.STRING, null),
        CODECS(PrefsFunctionType.STRING, null),
        ADDED_RINGTONES_CALL(PrefsFunctionType.STRING, ""),
        ADDED_RINGTONES_XMPP(PrefsFunctionType.STRING, ""),
        SP_APP_VER(PrefsFunctionType.STRING, ""),
        SP_LAST_UPDATE_MSG(PrefsFunctionType.STRING, ""),
        CONNPOL(PrefsFunctionType.STRING, ""),
        SPONAFSP(PrefsFunctionType.STRING, ""),
        DISPLAY_UPDATE_MSG(PrefsFunctionType.BOOLEAN, true),
        UPDATE_VERSION_LINK(PrefsFunctionType.STRING, ""),
        SPUUIDKEY(PrefsFunctionType.STRING, ""),
        uniqueUserId(PrefsFunctionType.STRING, ""),
        SP_UUID_KEY(PrefsFunctionType.STRING, ""),
        DIST_SERVER_USER_ID(PrefsFunctionType.STRING, ""),
        RTP_COMPRESSION(PrefsFunctionType.BOOLEAN, false),
        COMPRESSION_SERVER_ROUTE(PrefsFunctionType.STRING, ""),
        BILLING_LAST_SIP_MESSAGE(PrefsFunctionType.STRING, ""),
        LAST_SIP_MESSAGE_CALLID(PrefsFunctionType.STRING, null),
        NUMBER_MANIPULATION_INIT(PrefsFunctionType.BOOLEAN, false),
        NUMBER_MANIPULATION_VISIBLE(PrefsFunctionType.BOOLEAN, false),
        NUMBER_MANIPULATION_SELECTED(PrefsFunctionType.BOOLEAN, false),
        RECENTS_CALLS_STATE(PrefsFunctionType.INT, 0),
        INIT_FACEBOOK_PUBLISH(PrefsFunctionType.BOOLEAN, false),
        APPSFLYER_STATE(PrefsFunctionType.INT, -1),
        SIP_USERNAME(PrefsFunctionType.STRING, ""),
        SIP_DISPLAYNAME(PrefsFunctionType.STRING, ""),
        SIP_USER_ID(PrefsFunctionType.STRING, ""),
        SIP_USER_PASS(PrefsFunctionType.STRING, ""),
        SIP_PROXY_DOMAIN(PrefsFunctionType.STRING, ""),
        SIP_PROXY_IP(PrefsFunctionType.STRING, ""),
        SIP_PROXY_PORT(PrefsFunctionType.STRING, ""),
        SIP_PROXY_TRANSPORT(PrefsFunctionType.STRING, ""),
        CLIENT_DISPLAY_NAME(PrefsFunctionType.STRING, ""),
        MISSED_CALL_USERNAME(PrefsFunctionType.STRING, ""),
        /**
         * An int literal default; getLong relies on it boxing to Integer.
         */
        MISSED_CALL_LAST_TIME_SYNC(PrefsFunctionType.LONG, 0),
        MISSED_CALL_MIN_DURATION_GAP(PrefsFunctionType.INT, 0),
        LAST_LANGUAGE_FILE(PrefsFunctionType.STRING, null),
        LAST_LANGUAGE_LOCAL(PrefsFunctionType.STRING, null),
        SP_NEXT_CALL_TO_GSM(PrefsFunctionType.BOOLEAN, false),
        APP_OPEN(PrefsFunctionType.BOOLEAN, false),
        GVT_ACCESS_TOKEN(PrefsFunctionType.STRING, null),
        GVT_LOGIN_PHONE_NUMBER(PrefsFunctionType.STRING, null),
        IN_CALL_AUDIO_ENGINE_VOLUME(PrefsFunctionType.INT, 70),
        IN_CALL_STREAM_VOLUME(PrefsFunctionType.INT, 70),
        LAST_CUSTOMER_ID(PrefsFunctionType.STRING, null),
        LAST_QOS_ERROR_MESSAGE_TIME(PrefsFunctionType.LONG, 0),
        ENABLE_AUTO_STARTUP_MODE_CHANGE(PrefsFunctionType.BOOLEAN, false),
        ENABLE_APPLICATION_ON_MODE_CHANGE(PrefsFunctionType.BOOLEAN, true),
        ENABLE_CALL_INTERECPTION_CHANGE(PrefsFunctionType.BOOLEAN, true),
        TOS_SCREEN_ACCEPTED(PrefsFunctionType.BOOLEAN, false),
        RESTART_MODE(PrefsFunctionType.BOOLEAN, false),
        RESTART_MODE_WITH_SILENT_LOGIN(PrefsFunctionType.BOOLEAN, false),
        SECOND_RESTART_MODE_WITH_SILENT_LOGIN(PrefsFunctionType.BOOLEAN, false),
        PUSH_SERVICE_ENABLED(PrefsFunctionType.BOOLEAN, false),
        AFTER_PUSH_CALL_MODE(PrefsFunctionType.BOOLEAN, false),
        /**
         * Computed from a string resource when PF is first initialized and fixed for the life of
         * the class.
         */
        AUTO_STARTUP_MODE(PrefsFunctionType.BOOLEAN, PicoUtils.getStringBoolean(R.string.auto_startup_mode_checked)),
        HOME_AND_GO_ENABLED(PrefsFunctionType.BOOLEAN, false),
        STUN_ENABLED(PrefsFunctionType.BOOLEAN, false),
        /**
         * Also resource-derived at class initialization; a resource value getStringInteger cannot
         * convert would affect PF's initialization.
         */
        CALL_INTERCEPTION(PrefsFunctionType.INT, PicoUtils.getStringInteger(R.string.settings_option_call_interception_default_value)),
        CALL_INTERCEPTION_USER_DIRTY(PrefsFunctionType.BOOLEAN, false),
        APP_PREFS_ENABLE_ENCRYPTION(PrefsFunctionType.BOOLEAN, false),
        LOCAL_CONNECTION_POLICY(PrefsFunctionType.INT, -1),
        LOCAL_CONNECTION_POLICY_DIRTY_FLAG(PrefsFunctionType.BOOLEAN, false),
        FIRST_ACTIVITY_TO_DISPLAY(PrefsFunctionType.STRING, null),
        FIRST_CSM_CONNECTION(PrefsFunctionType.BOOLEAN, true),
        CONNECTION_TYPE(PrefsFunctionType.INT, -1),
        CURRENT_OFFLINE_TIMEOUT_COUNT(PrefsFunctionType.LONG, 0),
        DEVICE_REGISTRATION_ID(PrefsFunctionType.STRING, null),
        CALLBACK_QUESTION_STATE(PrefsFunctionType.BOOLEAN, false),
        CALLBACK_ENABLED(PrefsFunctionType.BOOLEAN, true),
        FORCE_NEXT_CALL_TO_GSM(PrefsFunctionType.BOOLEAN, false),
        UPC_OFFLINE_MODE_MAX_COUNTER(PrefsFunctionType.INT, -1),
        UPC_OFFLINE_MODE_COUNTER(PrefsFunctionType.INT, -1),
        LAST_VIBRATE_TYPE_RINGER_SETTINGS(PrefsFunctionType.INT, -1),
        LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS(PrefsFunctionType.INT, -1),
        MAIN_PROCESS_ID(PrefsFunctionType.INT, -1),
        UPC_USERNAME(PrefsFunctionType.STRING, null),
        UPC_REMEMBER_ME(PrefsFunctionType.BOOLEAN, true),
        UPC_DOMAIN(PrefsFunctionType.STRING, null),
        UPC_CUSTOMER_ID(PrefsFunctionType.STRING, null),
        UPC_ACTIVATE(PrefsFunctionType.BOOLEAN, false),
        UPC_UUID(PrefsFunctionType.STRING, null),
        UPC_T_AND_C(PrefsFunctionType.BOOLEAN, false),
        UPC_WIFI_DISCLAIMER_MESSAGE(PrefsFunctionType.BOOLEAN, false),
        UPC_APP_RATING_MESSAGE(PrefsFunctionType.LONG, 0),
        UPC_APP_INITIAL_MESSAGE_INTERVAL(PrefsFunctionType.INT, -1),
        UPC_APP_SECONDERY_MESSAGE_INTERVAL(PrefsFunctionType.INT, -1),
        PUSH_MODE_ACTIVE(PrefsFunctionType.BOOLEAN, false),
        PUSH_MODE_CALL(PrefsFunctionType.BOOLEAN, false),
        PUSH_MODE_CALL_ID(PrefsFunctionType.STRING, null),
        PUSH_MODE_CALLER_ID(PrefsFunctionType.STRING, null),
        PUSH_MODE_FROM(PrefsFunctionType.STRING, null),
        PUSH_MODE_TO(PrefsFunctionType.STRING, null),
        PUSH_MODE_SIP_HOST(PrefsFunctionType.STRING, null),
        PUSH_MODE_SIP_PORT(PrefsFunctionType.STRING, null),
        PUSH_MODE_TRNASPORT_TYPE(PrefsFunctionType.STRING, null),
        PUSH_TIMESTAMP(PrefsFunctionType.LONG, 0),
        CMMS_LOGGED_IN(PrefsFunctionType.BOOLEAN, false),
        CMMS_DOMAIN_NAME(PrefsFunctionType.STRING, null),
        PALTEL_VALIDATE_LANDLINE(PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_MOBILE(PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_EMAIL(PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_DOMAIN(PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_PASSKEY(PrefsFunctionType.STRING, ""),
        PALTEL_SIGNUP_SCREEN(PrefsFunctionType.BOOLEAN, false),
        PALTEL_ALLOW_ADDRESSBOOK(PrefsFunctionType.BOOLEAN, false),
        PALTEL_CLEAR_ADDRESSBOOK(PrefsFunctionType.BOOLEAN, true),
        FCM_PUSH_TOKEN(PrefsFunctionType.STRING, null),
        FCM_PUSH_TOKEN_NEW(PrefsFunctionType.STRING, null),
        XMPP_LOCAL_USERNAME(PrefsFunctionType.STRING, null),
        XMPP_DOMAIN(PrefsFunctionType.STRING, null),
        XMPP_INCOMING_MESSAGE_SOUND(PrefsFunctionType.STRING, null),
        SIP_CALL_SOUND(PrefsFunctionType.STRING, null),
        /**
         * The default is the enum constant's name, so this STRING entry stores RingManager enum
         * names as plain text.
         */
        DEVICE_RING_STATE(PrefsFunctionType.STRING, RingManager.DeviceRingState.RING_ENABLED.name()),
        DEVICE_VIBRATE_STATE(PrefsFunctionType.STRING, RingManager.DeviceVibrateState.VIBRATE_ENABLED.name()),
        PELEPHONE_IN_ENABLED(PrefsFunctionType.BOOLEAN, false),
        PELEPHONE_IN_DIALPAD_BUTTON_ENABLED(PrefsFunctionType.BOOLEAN, true),
        PELEPHONE_USERNAME(PrefsFunctionType.STRING, null),
        PUSH_CALL_IN_FOREGROUND(PrefsFunctionType.BOOLEAN, false),
        FACEBOOK_TOKEN(PrefsFunctionType.STRING, null),
        FACEBOOK_FIST_LOGIN(PrefsFunctionType.BOOLEAN, true),
        HOME_COUNTRY_MCC(PrefsFunctionType.STRING, null),
        LAST_MCC_CHECK(PrefsFunctionType.LONG, 0),
        MCC_CHECK_SAVED_MCC(PrefsFunctionType.STRING, null),
        LOG_FILE_KEY(PrefsFunctionType.STRING, null),
        PEERLESS_SIGNED_IN(PrefsFunctionType.BOOLEAN, false),
        PEERLESS_LAST_TIME_LOGIN(PrefsFunctionType.LONG, 0),
        PEERLESS_LAST_ERROR_CODE(PrefsFunctionType.INT, -1),
        INTERNAL_APP_VERSION(PrefsFunctionType.INT, -1),
        SHOW_IN_TUTORIAL_FOR_VERSION(PrefsFunctionType.STRING, null),
        /**
         * The null default is never read, since getStringList passes no default.
         */
        AVAILABLE_LANGUAGES(PrefsFunctionType.STRING_ARRAY, null),
        USER_CHOSEN_LANGUAGE(PrefsFunctionType.STRING, null),
        /**
         * Balance is kept as text, so its default is the string "0.00", not a number.
         */
        BALANCE_AMOUNT(PrefsFunctionType.STRING, "0.00"),
        BALANCE_SYMBOL(PrefsFunctionType.STRING, ""),
        CONTENT_SHARING_3G_ENABLE(PrefsFunctionType.BOOLEAN, false),
        PEERLESS_NLP(PrefsFunctionType.BOOLEAN, false),
        GVT_USER_DATA_EMAIL(PrefsFunctionType.STRING, null),
        GVT_USER_DATA_PHONENUMBER(PrefsFunctionType.STRING, null),
        SBB_PHONE_NUMBER(PrefsFunctionType.STRING, null),
        SBB_USERNAME(PrefsFunctionType.STRING, null),
        SBB_COUNTR_CODE_SELECTION(PrefsFunctionType.STRING, null),
        SBB_PASSWORD(PrefsFunctionType.STRING, null),
        VOCA_DURATION(PrefsFunctionType.INT, 5),
        VOCA_AUTODIAL(PrefsFunctionType.BOOLEAN, false),
        VOCA_ENABLED(PrefsFunctionType.BOOLEAN, false),
        PEERLESS_MULTICHAT(PrefsFunctionType.BOOLEAN, false),
        BLOCKED_NETWORKS(PrefsFunctionType.STRING, ""),
        CMMS_LOGIN_JSON(PrefsFunctionType.STRING, null),
        COUNTRY_CODE_BY_LOGIN(PrefsFunctionType.STRING, null),
        RING_LEADER_DID(PrefsFunctionType.STRING, null),
        RING_LEADER_EXTENSION(PrefsFunctionType.STRING, null),
        ENABLE_CHAT_NOTIFICATIONS(PrefsFunctionType.BOOLEAN, true),
        PEERLESS_SYNC_NEW_MUC(PrefsFunctionType.BOOLEAN, false),
        SIM_ID(PrefsFunctionType.STRING, null),
        /**
         * The last constant; its semicolon closes the constant list.
         */
        PUSH_CALL_LIST(PrefsFunctionType.STRING_ARRAY, null);

        /**
         * Checked against the accessor's expected type before every read and write.
         */
        private final PrefsFunctionType prefsFunctionType;

        /**
         * Boxed default whose runtime type must match what the accessor casts it to: String or
         * null, Integer, or Boolean.
         */
        private final Object defaultValue;

        /**
         * Defaults are evaluated once per constant when PF initializes, including the
         * resource-based ones.
         */
        PF(PrefsFunctionType prefsFunctionType, Object defaultValue) {
            this.prefsFunctionType = prefsFunctionType;
            this.defaultValue = defaultValue;
        }

        public PrefsFunctionType getType() {
            return prefsFunctionType;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

    }
}
