/*
 * Drives the client's sign-in setup from the distribution service: it configures CmsWrapper from
 * app resources, fetches a provisioning token, and turns the combined login result held in clrw
 * into SIP parameters, stored preferences and keep-alive timers. When no login result is held,
 * clrw is read back from OfflineMode storage. The static fields clrw and sipParams are state that
 * every method shares. initClrwSettings fills sipParams from clrw, saves the derived settings,
 * then calls updateAccount, which passes the SIP account to MVPhoneCommands, logs in, and sets
 * codecs and a CallPolicy. A push account is built from sipParams plus push-specific values, and
 * open or closed app state is tracked by comparing an in-memory flag with a persisted preference.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.ConnPolicy;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.miniphone.Account;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every field and method here is static, so the state lives for the whole process and every caller
 * shares it.
 */
public class LoginManager {

    /**
     * Holds the last token returned by CmsWrapper.getToken(). It is cleared to null in push mode
     * and is overwritten on each performGetToken call that reaches the fetch.
     */
    private static BTokenResultWrapper trw;
    /**
     * This in-memory open flag starts false in each new process, unlike the Prefs open flag.
     * getAppState compares the two flags to tell a clean close from a crash.
     */
    private static boolean isAppOpen;

    /**
     * This method fetches the CMS prov token
     */
    public static boolean performGetToken() {
        // When CMMS is enabled or the login method is UPC, the method returns true without
        // fetching, so callers treat the token step as passed.
        if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            return true;
        }
        if (loginMethod == LoginClassification.LoginMethod.UPC_LOGIN) {
            return true;
        }

        // The wrapper is re-initialised from resources on every call that gets this far, and this
        // happens before push mode is checked.
        initCmsWrapper();
        Log.d(TAG, "push mode state " + Prefs.getPushMode());

        // In push mode any earlier token is dropped and false is returned, even though no fetch
        // failed.
        if (Prefs.getPushMode()) {
            trw = null;
            Log.d(TAG, "push mode don't need cms token");
            return false;
        }

        // A null token is the only failure path here. On success the token stays in trw and the
        // method returns true.
        trw = CmsWrapper.getToken();
        if (trw != null) {
            Log.d(TAG, "Got the token from the CMS " + trw.getAt());
        } else {
            Log.e(TAG, "Couldn't get the CMS token!");
            return false;
        }

        return true;

    }

    /**
     * This method gets the CMS params from the xml and initializes the CmsWrapper
     */
    public static void initCmsWrapper() {
        String configurationServiceBaseUrl = AndroidAdapter.getContext().getString(R.string.cms);
        Log.d(TAG, "Distribution Service Base URL:" + configurationServiceBaseUrl);

        //Get the dedicated token baseUrl
        String tokenServiceBaseUrl = AndroidAdapter.getContext().getString(R.string.token_service);
        // When no separate token URL is given, the token service uses the configuration service
        // base URL.
        if (tokenServiceBaseUrl == null) {
            tokenServiceBaseUrl = configurationServiceBaseUrl;
        }
        Log.d(TAG, "Token Service Base URL:" + tokenServiceBaseUrl);

        Context context = AndroidAdapter.getContext().getApplicationContext();

        //Get the branch name and version
        String branchName = context.getString(R.string.branch_name);
        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer,
        // and nothing in this method catches it.
        int version = Integer.parseInt(context.getString(R.string.cms_version));

        CmsWrapper.CMSVersion cmsVersion;

        // Values 4 to 8 map to their own version constants and 9 selects version5JSON. Any other
        // number falls back to version4, so a value of 12 yields version4.
        switch (version) {
            case 4:
                cmsVersion = CmsWrapper.CMSVersion.version4;
                break;
            case 5:
                cmsVersion = CmsWrapper.CMSVersion.version5;
                break;
            case 6:
                cmsVersion = CmsWrapper.CMSVersion.version6;
                break;
            case 7:
                cmsVersion = CmsWrapper.CMSVersion.version7;
                break;
            case 8:
                cmsVersion = CmsWrapper.CMSVersion.version8;
                break;
            case 9:
                cmsVersion = CmsWrapper.CMSVersion.version5JSON;
                break;

            default:
                cmsVersion = CmsWrapper.CMSVersion.version4;
                break;

        }

        // The issuer names are copied into a list, and CmsWrapper.init receives that list as its
        // SSL certificate issuer filter.
        String[] issuers = AndroidAdapter.getContext().getResources().getStringArray(R.array.ssl_certificate_issuer_filter_list);
        List<String> sslFilterList = new ArrayList<String>();
        for (String s : issuers) {
            sslFilterList.add(s);
        }

        Log.d(TAG, cmsVersion.toString());

        // setCMSVersion is called before init and setUseBase64Headers after it. This order is the
        // same on every call.
        CmsWrapper.setCMSVersion(cmsVersion);
        CmsWrapper.init(configurationServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslFilterList, PicoUtils.getStringBoolean(R.string.use_native_trust_manager));
        CmsWrapper.setUseBase64Headers(PicoUtils.getStringBoolean(R.string.use_base64_headers));
    }

    /**
     * This method fetches the distribution parameter and updates account
     */
    public static boolean initClrwSettings() {

        // If no login result is held, the one stored by OfflineMode is read back. If that is also
        // null, the method returns false without touching any settings.
        if (clrw == null) {
            OfflineMode offlineMode = new OfflineMode(null);
            clrw = offlineMode.readClrw();
        }
        if (clrw == null) {
            return false;
        }

        // sipParams is created only when missing, and its configuration is then overwritten from
        // clrw on every call.
        if (sipParams == null) {
            sipParams = new SipParams();
        }

        sipParams.setSipConfiguration(clrw);
        // Preferences, timers and the offline counter limit are all applied before updateAccount
        // runs at the end.
        saveCLRWSettings();
        handleUPCAttributes();

        // This ends a push-mode start: the flag is cleared and PhApp.appInit is set, so a later
        // performGetToken no longer takes its push-mode exit.
        if (Prefs.getPushMode()) {
            Log.d(TAG, "push mode read the clrw from the local file ");
            Prefs.setPushMode(false);
            PhApp.appInit = true;
        }

        // The method returns true after updateAccount, whatever that call returns.
        updateAccount();
        return true;
    }

    /**
     * This method in charge of creating pushAccount
     */
    public static void createPushAccount() {
        int sipProxyPort;
        String sipProxyIp;
        // Starts from the regular SIP values and overrides the proxy transport, port and address
        // with push values. sipParams must already be set, because its transport is read first.
        String sipProxyTransport = sipParams.getSipProxyTransport();
        String sipDomain = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.PUSH_SIP_DOMAIN);
        int port = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.PUSH_SIP_PORT);
        C2dmCallParams c2dmCallParams = Prefs.getPushModeCallParams();

        // A transport given in the push call params takes priority over the one in sipParams.
        if (c2dmCallParams.getSswTransportType() != null) {
            sipProxyTransport = c2dmCallParams.getSswTransportType();
        }
        // The CMS push domain attribute takes priority, and the push call params supply the domain
        // only when that attribute is absent.
        if (sipDomain == null) {
            sipDomain = c2dmCallParams.getMvpnsSipHost();
        }
        Log.d("BBB", "Sip port = " + port);
        // A value of -1 from getInt marks a missing port attribute, and then the push params' port
        // string is parsed. For example, -1 with the string "5060" gives port 5060, while a
        // non-numeric string throws NumberFormatException.
        if (port == -1) {
            sipProxyPort = Integer.valueOf(c2dmCallParams.getMvpnsSipPort());
        } else {
            sipProxyPort = port;
        }
        // A null domain or the literal "0" means no override, so the regular proxy IP is kept.
        if (sipDomain == null || sipDomain.equals("0")) {
            sipProxyIp = sipParams.getSipProxyIp();
        } else {
            sipProxyIp = sipDomain;
        }

        // The overrides are applied to a new SipParams built from sipParams, not through
        // sipParams's own setters.
        SipParams sipParamsPush = new SipParams(sipParams);
        sipParamsPush.setSipProxyIp(sipProxyIp);
        sipParamsPush.setSipProxyPort(sipProxyPort);
        sipParamsPush.setSipProxyTransport(sipProxyTransport);
        // A SipException is only logged, so callers get no signal that the push account was not
        // set.
        try {
            MVPhoneCommands.setPushAccount(sipParamsPush.getSipUserName(), sipParamsPush.getSipUserId(), sipParamsPush.getSipUserPassword(), sipParamsPush.getSipDisplayName(), sipParamsPush.getSipProxyDomain(), sipParamsPush.getSipProxyTransportObject(), sipParamsPush.getSipProxyIp(), sipParamsPush.getSipProxyPort());
            Log.d(TAG, "setPushAccount");
        } catch (SipException e) {
            Log.e(TAG, "createPushAccount error", e);
        }

    }

    /**
     * This method updates the CLRW parameters of keepAlive and callInterceptionEnabled
     * and init the rest of Manager calsses
     */
    private static void saveCLRWSettings() {
        Log.d(TAG, "saveCLRWSettings");
        RegCallPolicy.getInstance().init();
        int initInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.APP_RATING_INITIAL_MESSAGE_INTERVAL);
        int intervalPeriod = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.APP_RATING_SECONDARY_MESSAGE_INTERVAL);
        // The app-rating intervals are stored per customer only when both attributes are present.
        // If either one is -1, both stored values stay as they were.
        if (initInterval != -1 && intervalPeriod != -1) {
            Prefs.setAppRatingInitialMessageInterval(Prefs.getCustomerId(), initInterval);
            Prefs.setAppRatingSecondaryMessageInterval(Prefs.getCustomerId(), intervalPeriod);
        }

        // A mode of ENABLED or DISABLED forces the auto-start preference and locks out user
        // changes. USER_CONTROLLED keeps the current preference and allows changes, and a null
        // mode changes nothing.
        if ((clrw.getCc() != null) && (clrw.getCc().getAsm() != null)) {
            if (clrw.getCc().getAsm() != DistributionEnums.AutoStartupMode.USER_CONTROLLED) {
                Prefs.setAutoStartupMode(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.ENABLED);
            }
            Prefs.setEnableAutoStartupModeChange(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.USER_CONTROLLED);
        }

        // STUN follows the same rule: a fixed server setting overwrites STUN_ENABLED, while
        // USER_CONTROLLED keeps the user's value. The raw setting is stored in either case.
        Enums.UserControlled stunSettings = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.STUN_SETTING));
        if (stunSettings != Enums.UserControlled.USER_CONTROLLED) {
            Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED, stunSettings == Enums.UserControlled.ENABLED);
        }
        Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, stunSettings);

        ///////////////////////////////////
        //Set the values from the CMS
        ///////////////////////////////////

        //Video
        Enums.UserControlledWithDefaults videoSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.VIDEO_SETTING));
        // It counts as a first run only while the video preference was never set. The
        // user-controlled cases write their default only then, so a choice the user makes later
        // survives further logins.
        boolean isFirstRun = Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.NOT_INITIALIZE;
        // For example, USER_CONTROLLED_DEFAULT_ENABLED on a first run stores TRUE. On a later
        // login where the user chose FALSE, only VIDEO_SETTING is rewritten.
        switch (videoSetting) {
            case DISABLED:
                Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
                Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.DISABLED);
                break;
            case ENABLED:
                Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
                Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.ENABLED);
                break;
            case USER_CONTROLLED_DEFAULT_DISABLED:
                if (isFirstRun) {
                    Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
                }
                Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
                break;
            case USER_CONTROLLED_DEFAULT_ENABLED:
                if (isFirstRun) {
                    Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
                }
                Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
                break;
        }

        Log.d(TAG, "initCallInterception");
        OutCallReceiver.initCallInterception();
        Log.d(TAG, "check keep alive");
        // A new CmsKeepAlive is built with the interval from clrw. The instance from getInstance
        // is then stopped and started, so each call restarts the timer rather than adding a second
        // one.
        if (clrw.isEka()) {
            Log.d(TAG, "cms keep alive enabled");
            int time = clrw.getKasi();
            new CmsKeepAlive(time, CmsKeepAliveManager.keepAliveResult);
            CmsKeepAlive.getInstance().stopTimer();
            CmsKeepAlive.getInstance().startTimer();
        }

        Log.d(TAG, "CmsAttributeWrapper.getInstance().isKeepAliveEnabled(): "
                + CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_ENABLED));
        // The CMMS keep-alive uses the timeout attribute, and unlike the CMS timer it is started
        // without being stopped first.
        if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_ENABLED)) {
            Log.d(TAG, "cmms keep alive enabled");
            int time = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_TIMEOUT_MIN);
            new CmmsKeepAlive(time, CmmsKeepAliveManager.keepAliveResult);
            CmmsKeepAlive.getInstance().startTimer();
        }

        //Number manipulation
        Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));
        // The fixed settings DISABLED and ENABLED hide the number manipulation option, while both
        // user-controlled settings show it.
        switch (numberManipulationSetting) {
            case DISABLED:
            case ENABLED: {
                Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, false);
            }
            break;
            case USER_CONTROLLED_DEFAULT_DISABLED:
            case USER_CONTROLLED_DEFAULT_ENABLED: {
                Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
            }
            break;
        }

        // Any setting other than DISABLED loads the manipulation rules. The selection is written
        // only while the init flag is false and a manipulation object exists, and isEnabled is
        // true only for USER_CONTROLLED_DEFAULT_ENABLED.
        if (numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED) {
            NumberManipulationManager.getInstance().init();
            Boolean isFirstNumberManipulationRun = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT);
            boolean isEnabled = (numberManipulationSetting == Enums.UserControlledWithDefaults.USER_CONTROLLED_DEFAULT_ENABLED) ? true : false;
            if (!isFirstNumberManipulationRun) {
                if (NumberManipulationManager.numberManipulationObject != null) {
                    Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, isEnabled);
                }
            }
        }

        // The server's default connection policy is applied only while the local dirty flag is
        // false. A missing attribute (-1) becomes 0, so -1 stores 0 and 2 stores 2.
        if (Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG) == false) {
            int localConnPolicy = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS);
            int newLocalConnPolicy = localConnPolicy;
            if (localConnPolicy == -1)
                newLocalConnPolicy = 0;
            Log.d("BBB", "new localConnPolicy = " + newLocalConnPolicy);
            Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, newLocalConnPolicy);
        }

        // Home-and-go and the home country MCC are copied on every call, whatever values they
        // hold.
        boolean homeAndGo = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOME_AND_GO_ENABLED);
        Log.d("BBB", "homeAndGo = " + homeAndGo);
        Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, homeAndGo);
        String homeCountry = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.HOME_COUNTRY_MCC);
        Log.d("BBB", "home country mcc = " + homeCountry);
        Prefs2.setString(Prefs2.PF.HOME_COUNTRY_MCC, homeCountry);
    }

    private static void handleUPCAttributes() {
        // The offline mode counter limit is stored only when the attribute is present: -1 means
        // absent, while 0 is still saved.
        int max = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_OFFLINE_MODE_COUNTER_LIMIT);
        if (max > -1) {
            Prefs.setOfflineModeMaxCounter(max);
        }
    }

    /**
     * This method logout from account , reset some of the important parameters and reset the application
     */
    public static void signOffClient(boolean isLogin) {
        // The customer and the push service are deactivated before logout. isLogin also clears
        // remember-me, and then the app is marked closed and restarted.
        Prefs.setActivated(Prefs.getCustomerId(), false);
        Prefs.setPushServiceEnabled(false);
        MVPhoneCommands.logout();
        if (isLogin) {
            Prefs.setRememberMe(false);
        }
        Prefs.setAppOpen(false);
        PicoUtils.restartApplication();
    }

    /**
     * This method updates the calls parameters such as codecs etc'
     */
    public static boolean updateAccount() {
        // The domain-local-contact flag is set from resources before any account work begins.
        Account.setDomainLocalContact(PicoUtils.getStringBoolean(R.string.setDomainLocalContact));
        // This uses the same fallback as initClrwSettings. OfflineMode receives clrw, which is
        // always null in this branch.
        if (clrw == null) {
            OfflineMode offlineMode = new OfflineMode(clrw);
            clrw = offlineMode.readClrw();
        }
        // getSipParams fills sipParams only in stand-alone builds. Otherwise sipParams stays null
        // and the account update below is skipped.
        if (sipParams == null) {
            getSipParams();
        }

        // A missing or invalid sipParams skips the account update, but the network reinit and
        // login below still run.
        if (sipParams != null && sipParams.isSipParamsValid()) {

            try {
                Log.d(TAG, "updateAccount: sipParams.getSipUserName(): "
                        + sipParams.getSipUserName() +
                        " sipParams.getSipUserId(): " + sipParams.getSipUserId() +
                        " sipParams.getSipDisplayName(): " + sipParams.getSipDisplayName() +
                        " sipParams.getSipProxyIp(): " + sipParams.getSipProxyIp());

                MVPhoneCommands.updateAccount(sipParams.getSipUserName(), sipParams.getSipUserId(), sipParams.getSipUserPassword(), sipParams.getSipDisplayName(), sipParams.getSipProxyDomain(), sipParams.getSipProxyTransportObject(), sipParams.getSipProxyIp(), sipParams.getSipProxyPort());

            } catch (SipException e) {
                Log.e(TAG, "update account error", e);
                // A SipException here is the only case that returns false. Later failures are
                // logged, and the method still returns true.
                return false;
            }
        }
        try {
            PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
            // Login is skipped while a push-mode call is in progress. If handover is enabled and a
            // call is active, login is asked to restore that call.
            if (!Prefs.getPushModeCallState()) {
                boolean isRestoreActiveCall = false;
                if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED)
                        && MVPhoneCommands.isActiveCall()) {
                    isRestoreActiveCall = true;
                }
                MVPhoneCommands.login(isRestoreActiveCall);
            }
        } catch (Throwable e) {
            Log.e(TAG, "login error", e);
        }


        // Codecs and the call policy are set only when an account exists or the build is
        // stand-alone. If setting the CMS codecs throws, the stand-alone codec list is used
        // instead. A CallPolicy failure is caught separately and does not trigger that fallback.
        if (MVPhoneCommands.isAccountSet() || PicoUtils.isStandAlone()) {
            try {
                MVPhoneCommands.setCodecsForCms();
                try {
                    callPolicy = new CallPolicy(LoginManager.getClrw());
                } catch (Throwable e) {
                    Log.e(TAG, "ConnPolicy: callPolicy error", e);
                }

            } catch (Throwable e) {
                Log.e(TAG, "setCodecsFinal() failed. Running setCodecs().", e);
                CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
            }
        }

        return true;
    }

    /**
     * Scans the SMS inbox once per pattern resource and returns the word after the pattern
     * prefix's ": ". If no message matches, it returns an empty string.
     */
    public static String parseSMSMessages() {
        Uri uri = Uri.parse("content://sms/inbox");
        String contacts[] = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
        String uuidResult = "";

        for (int i = 0; i < contacts.length; i++) {
            // A new cursor is opened for each pattern and is closed after that pattern's scan.
            Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(uri, null, null, null, null);
            Pattern pattern = Pattern.compile(contacts[i]);
            // Read the sms data
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Any exception while reading or cutting a message is ignored and the scan
                        // moves on. For example, a pattern without ": " makes substring throw.
                        String msgData = cursor.getString(cursor.getColumnIndexOrThrow("body")).toString();
                        if (pattern.matcher(msgData).find()) {
                            // With the pattern prefix "Code" and the body "Code: ab12. Thanks",
                            // the cut gives ": ab12. Thanks", which splits on spaces and dots into
                            // [":", "ab12", "", "Thanks"], and index 1 gives "ab12".
                            String uuidTemplate = contacts[i].substring(0, contacts[i].indexOf(": "));
                            int uuidIndexPosition = msgData.indexOf(uuidTemplate);
                            int uuidIndexPosition2 = msgData.substring(uuidIndexPosition, msgData.length()).indexOf(": ");
                            String uuidPart = msgData.substring(uuidIndexPosition + uuidIndexPosition2, msgData.length());
                            String[] uuidStrs = uuidPart.split("[ \\.]");
                            uuidResult = uuidStrs[1];

                            Log.d(TAG, "Found UUID = " + uuidResult + " in SMS message = " + msgData);
                            // This break leaves only the message loop. Later patterns are still
                            // scanned, and a later match replaces the result.
                            break;
                        }
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (uuidResult.equals("")) {
            Log.d(TAG, "UUID not found in SMS messages");
        }
        return uuidResult;
    }

    //Setters and getters
    static final String TAG = "LoginActivity";
    /**
     * Holds the shared login result, set through setClrw or reset, or read back from OfflineMode
     * when null.
     */
    public static BCombinedLoginResultWrapper clrw;
    /**
     * Holds the regular SIP values, which are filled from clrw. updateAccount uses them, and they
     * are the base for the push account.
     */
    private static SipParams sipParams;
    public static WhiteList whiteList;
    public static CallPolicy callPolicy;
    /**
     * Defaults to PICO_LOGIN. The value UPC_LOGIN makes performGetToken skip the token fetch.
     */
    public static LoginClassification.LoginMethod loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;

    public enum AppLoginState {CLOSED, CRUSHED, LOGOUT, ACTIVE}

    /**
     * Builds SIP values from the stored clrw only in stand-alone builds with none held. Otherwise
     * it returns the field as it is, which may be null.
     */
    public static SipParams getSipParams() {
        if (PicoUtils.getStringBoolean(R.string.stand_alone_enable) && sipParams == null) {
            sipParams = new SipParams();
            OfflineMode offlineMode = new OfflineMode(null);
            sipParams.setSipConfiguration(offlineMode.readClrw());
        }
        return sipParams;
    }

    public static void setClrw(BCombinedLoginResultWrapper clrw) {
        LoginManager.clrw = clrw;
    }

    /**
     * Loads the stored clrw only when none is held, so an existing one is kept.
     */
    public static void setCLRW() {
        if (clrw == null) {
            OfflineMode offlineMode = new OfflineMode(null);
            clrw = offlineMode.readClrw();
        }
    }

    public static BCombinedLoginResultWrapper getClrw() {
        // The offline fallback applies only in stand-alone builds. Otherwise a null clrw is
        // returned as is.
        if (PicoUtils.getStringBoolean(R.string.stand_alone_enable) && clrw == null) {
            OfflineMode offlineMode = new OfflineMode(null);
            clrw = offlineMode.readClrw();
        }
        return clrw;
    }

    public static void setConnPolicy(ConnPolicy connPolicy) {
    }

    public static void setAppState(AppLoginState state) {
        // Each state is stored as a pair of memory flag and Prefs flag: ACTIVE is true/true,
        // CLOSED is false/false, CRUSHED is false/true and LOGOUT is true/false. getAppState
        // decodes the same pairs.
        switch (state) {
            case ACTIVE:
                isAppOpen = true;
                Prefs.setAppOpen(true);
                break;
            case CLOSED:
                isAppOpen = false;
                Prefs.setAppOpen(false);
                break;
            case CRUSHED:
                isAppOpen = false;
                Prefs.setAppOpen(true);
                break;
            case LOGOUT:
                isAppOpen = true;
                Prefs.setAppOpen(false);
                break;
            default:
                break;

        }
    }

    public static AppLoginState getAppState() {

        // After a process restart the memory flag is false, so a Prefs flag left true reads as
        // CRUSHED. When both flags are true, the ACTIVE default stays.
        AppLoginState appLoginState = AppLoginState.ACTIVE;
        if ((!Prefs.isAppOpen()) && (!isAppOpen)) {
            appLoginState = AppLoginState.CLOSED;
        }
        if ((Prefs.isAppOpen()) && (!isAppOpen)) {
            appLoginState = AppLoginState.CRUSHED;
        }
        if ((!Prefs.isAppOpen()) && (isAppOpen)) {
            appLoginState = AppLoginState.LOGOUT;
        }

        Log.d(TAG, "App state: " + appLoginState);
        return appLoginState;
    }

    public static void reset(BCombinedLoginResultWrapper clrw) {
        // Logout and clearing the accounts come first. The new clrw is then stored, sipParams is
        // rebuilt from it, and the account is updated. sipParams must already exist.
        MVPhoneCommands.logout();
        MVPhoneCommands.clearAccounts();
        setClrw(clrw);
        sipParams.setSipConfiguration(clrw);
        updateAccount();
    }
}
