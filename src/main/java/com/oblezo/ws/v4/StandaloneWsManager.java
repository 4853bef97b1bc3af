/*
 * Implements the v4 web-service manager interface by building results locally rather than from a
 * server reply. combinedLogin is the only method with real work: it reads SIP and field-visibility
 * settings from the app's string resources into a CombinedLoginResultWrapper. It also writes
 * auto-start and SMS-button settings to Prefs and PhApp, and may push the SIP account to
 * MVPhoneCommands. The init overloads do nothing, so no call order is required, and combinedLogin
 * fetches its own Context from AndroidAdapter. The remaining calls return new wrappers, fixed
 * values or null.
 */
package com.oblezo.ws.v4;

import android.content.Context;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.AdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;
import com.oblezo.ws.manager.v4.WsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

public class StandaloneWsManager implements WsManagerInterface {

    private static final String TAG = "SA_WS";
    public static final int IMEI = 2;
    public static final int UUID = 0;
    public static final int IMSI = 1;
    public static final int OS_IDENTIFIER = 3;


    /**
     * Read back by getLoginMethod; no init overload here assigns it, so it stays 1 unless a caller
     * writes this public field directly.
     */
    public int loginMethod = 1;

    /**
     * All four init overloads have empty bodies and store none of their arguments.
     */
    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei) {

    }

    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei, List<String> potentialCannonicalPhoneNumbers) {

    }

    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei, List<String> potentialCannonicalPhoneNumbers, boolean enableOverrideWithSavedLogin) {

    }

    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei, List<String> potentialCannonicalPhoneNumbers, boolean enableOverrideWithSavedLogin, int loginMethod) {

    }

    @Override
    public SRW signup(String number) {
        // Returns null rather than a wrapper, so callers must handle a null signup result.
        return null;
    }

    @Override
    public CombinedLoginResultWrapper combinedLogin() {
        // Delegates with a freshly constructed v4 UiInfo.
        return combinedLogin(new UiInfo());
    }

    @Override
    public CombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        final CombinedLoginResultWrapper data = new CombinedLoginResultWrapper();
        final Context context= AndroidAdapter.getContext();
        AdditionalClientConfiguration acc = new AdditionalClientConfiguration();

        ConfigurationVisibility fv= new ConfigurationVisibility();
        // FieldVisibilityStatus.valueOf needs each resource string to match a constant name
        // exactly, case included; a mismatch throws IllegalArgumentException outside the try
        // below, so it escapes combinedLogin.
        fv.setUv(FieldVisibilityStatus.valueOf(context.getString(R.string.usernameVisibility)));
        fv.setAnv(FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationNameVisibility)));
        fv.setApv(FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationPasswordVisibility)));
        fv.setDnv(FieldVisibilityStatus.valueOf(context.getString(R.string.domainNameVisibility)));
        fv.setSsav(FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchAddressVisibility)));
        fv.setSspv(FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchPortVisibility)));
        fv.setSstv(FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchTransportVisibility)));
        acc.setFv(fv);

        final String sipProxyDomain= context.getString(R.string.sip_proxy_domain);
        final String sipProxyIP= context.getString(R.string.sip_proxy_ip);
        final String sipProxyTransport= context.getString(R.string.sip_proxy_transport);
        // A non-numeric port string makes Integer.valueOf throw NumberFormatException here, also
        // before the try, so nothing is returned.
        final Integer sipProxyPort= Integer.valueOf(context.getString(R.string.sip_proxy_port));
        // The transport string goes to valueOf as is, with no upper-casing, so sip_proxy_transport
        // must already match a TransportType constant exactly.
        final TransportType sipProxyTransportEnum = TransportType.valueOf(sipProxyTransport);
        final String sipUserName= context.getString(R.string.sip_user_name);
        final String sipUserId= context.getString(R.string.sip_user_id);
        final String sipUserPassword= context.getString(R.string.sip_password);
        final String sipUserDisplayName= context.getString(R.string.sip_display_Name);

        SipConfiguration sc=new SipConfiguration();
        sc.setSsa(sipProxyIP);
        sc.setSsp(sipProxyPort);
        sc.setSst(sipProxyTransportEnum);
        sc.setDn(sipProxyDomain);
        sc.setUn(sipUserName);
        sc.setAn(sipUserId);
        sc.setAp(sipUserPassword);
        acc.setSc(sc);
        data.setAcc(acc);
        // These settings are written on every combinedLogin call, whether or not the account
        // update below runs: auto-start comes from a resource flag, changing it is always enabled,
        // and the SMS button flag goes into a static field of PhApp.
        Prefs.setAutoStartupMode(PicoUtils.getStringBoolean(R.string.auto_start));
        Prefs.setEnableAutoStartupModeChange(true);///default true for stand alone
        PhApp.enableDisableSMS=PicoUtils.getStringBoolean(R.string.enable_sms_button);

        try {
            // The account is pushed only when the configured user name is not blank after trimming
            // and Prefs.readSipUserNameFromSharedPreferences() returns false; a name of three
            // spaces trims to empty and skips the update.
            if(!sipUserName.trim().equals("") &&  !Prefs.readSipUserNameFromSharedPreferences()) {
                MVPhoneCommands.updateAccount(sipUserName,//login
                        sipUserId,//authusernmae
                        sipUserPassword,//authPassword
                        sipUserDisplayName,//displayname
                        sipProxyDomain,//domain
                        PicoUtils.getTransportType(sipProxyTransportEnum),//transport
                        sipProxyIP,//softswitch
                        sipProxyPort);//port
            }
        }catch (Exception e){
            // A failure in the update is only logged; the filled data is still returned, so the
            // result does not show that the account was not applied.
            Log.e(TAG,"Oops",e);
        }
        return data;
    }

    @Override
    public TokenResultWrapper getToken() {
        TokenResultWrapper result = new TokenResultWrapper();
        // No request is made; the wrapper is returned with Af set to 1 and every other field left
        // as constructed.
        result.setAf(1);
        return result;
    }

    @Override
    public KeepAliveResultWrapper keepAlive() {
        // keepAlive, sendSms, triggerCallback and queryApplicationUsers each return a newly
        // constructed wrapper with no fields set here.
        return new KeepAliveResultWrapper();
    }

    @Override
    public SmsResultWrapper sendSms(String number, String text) {
        return new SmsResultWrapper();
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(String callingNumber) {
        return new TriggerCallbackResultWrapper();
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String name, List<BNativeAddressBookEntry> nativeAddressBookEntryList, boolean fallbackToText) {
        return new ApplicationUsersQueryResultWrapper();
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        // The error is always the fixed text None, since nothing in this class records failures.
        return new BCmsError("None");
    }

    @Override
    public int getLoginMethod() {
        return loginMethod;
    }

    @Override
    public void setUniqueUserIdentifier(String userIdentifier) {

    }

    @Override
    public String getUniqueUserIdentifier() {
        // setUniqueUserIdentifier discards its argument, and this always returns an empty string.
        return "";
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        // Returns an interval of zero seconds.
        return 0;
    }

}
