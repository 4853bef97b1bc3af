/*
 * Answers the v5 CMS manager interface by filling results locally. signup and combinedLogin build
 * wrappers marked successful, with fixed token strings. Login also takes its SIP settings from the
 * app's string resources, read through the Context saved by the four-argument init, so that init
 * must run first. When either call fails, it stores the failure text in lastExceptionMessage,
 * which getLastErrorFromCMS later reports, and returns null. Six operations throw
 * UnsupportedOperationException, and the user identifier is a fixed constant.
 */
package com.oblezo.ws.v5;

import android.content.Context;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.TokenResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

public class StandaloneCmsManager implements CmsManagerInterface
{

    private static final String TAG = "SA_CMS";
    private static final String DUMMY_UNIQUE_USER_IDENTIFIER = "DUMMY_UNIQUE_USER_IDENTIFIER";
    /**
     * Set only by the four-argument init; the other overloads leave it untouched, so without that
     * init combinedLogin throws a NullPointerException that its catch does not handle.
     */
    private Context context;
    /**
     * Overwritten by each failing signup or combinedLogin, and null until the first failure.
     */
    private String lastExceptionMessage; //Only a single message is stored

    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei)
    {
        this.context = context;
    }

    @Override
    public SRW signup(String oauthToken)
    {
        final SRW returnedValue;
        final SignupResultWrapper data = new SignupResultWrapper();

        // The wrapper is marked successful with reason NONE and fixed token strings before being
        // wrapped in SRW.
        data.setAt("dummy_SRW_authorization_token");
        data.setFr(OperationFailureReasons.NONE);
        data.setOr(true);
        data.setSt("dummy_SRW_server_token");

        try
        {
            returnedValue = new SRW(data);
            // XSI is turned off with its username and URL cleared, and the CMS id is the same
            // constant that getUniqueUserIdentifier returns.
            returnedValue.setXsiUsername(null);
            returnedValue.setXsiUrl(null);
            returnedValue.setXsiEnabled(false);
            returnedValue.setCmsUniqueId(DUMMY_UNIQUE_USER_IDENTIFIER);
        }
        catch (Exception e)
        {
            // Any exception while building the SRW is reduced to its message, and null is returned
            // instead of a partial result.
            lastExceptionMessage = "Exception in signup: " + e.getMessage();
            return null;
        }

        return returnedValue;
    }

    @Override
    public TokenResultWrapper getToken()
    {
        // getToken, keepAlive, sendSms, triggerCallback, getLoginMethod and
        // getKeepAliveSecondsInterval all throw, so callers must not reach them with this manager.
        throw new UnsupportedOperationException("getToken is not supported");
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin()
    {
        // Delegates with a freshly constructed v5 UiInfo.
        return combinedLogin(new UiInfo());
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo)
    {
        final CombinedLoginResultWrapper data = new CombinedLoginResultWrapper();
        data.setAt("dummy_CLRW_authorization_token");
        data.setFr(OperationFailureReasons.NONE);
        data.setOr(true);
        data.setSt("dummy_CLRW_server_token");

        try
        {
            CLRW returnedClrw = null;
            returnedClrw = new CLRW(data);
            // The SIP URL joins user name and proxy domain with @, so user name u and domain d
            // give u@d.
            returnedClrw.setSipUrl(context.getString(R.string.sip_user_name) + "@" + context.getString(R.string
                    .sip_proxy_domain));
            // Each visibility resource must match a FieldVisibilityStatus constant name exactly,
            // or valueOf throws IllegalArgumentException into the catch below.
            returnedClrw.setSipUsernameVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .usernameVisibility)));
            returnedClrw.setSipDomainNameVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .domainNameVisibility)));
            returnedClrw.setSipAuthorizationName(context.getString(R.string.sip_user_id));
            returnedClrw.setSipAuthorizationNameVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .authorizationNameVisibility)));
            returnedClrw.setSipAuthorizationPassword(context.getString(R.string.sip_password));
            returnedClrw.setSipAuthorizationPasswordVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .authorizationPasswordVisibility)));
            returnedClrw.setSipSoftSwitchAddress(context.getString(R.string.sip_proxy_ip));
            returnedClrw.setSipSoftSwitchAddressVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .softSwitchAddressVisibility)));
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, a subclass of
            // IllegalArgumentException, so it is caught below as well.
            returnedClrw.setSipSoftSwitchPort(Integer.valueOf(context.getString(R.string.sip_proxy_port)));
            returnedClrw.setSipSoftSwitchPortVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .softSwitchPortVisibility)));
            // Upper-casing lets a lower-case resource value such as tcp be looked up as TCP; an
            // unknown name still throws IllegalArgumentException.
            returnedClrw.setSipSoftSwitchTransport(TransportType.valueOf(context.getString(R.string.sip_proxy_transport)
                    .toUpperCase()));
            returnedClrw.setSipSoftSwitchTransportVisibility(FieldVisibilityStatus.valueOf(context.getString(R.string
                    .softSwitchTransportVisibility)));
            returnedClrw.setSipDisplayName(context.getString(R.string.sip_display_Name));

            // Returns what getClrw yields from the filled CLRW, not the CLRW itself.
            return returnedClrw.getClrw();
        }
        catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException is caught; other failures, such as a null context,
            // propagate to the caller.
            lastExceptionMessage = "Exception in combinedLogin: " + e.getMessage();
            return null;
        }
    }

    @Override
    public KeepAliveResultWrapper keepAlive()
    {
        throw new UnsupportedOperationException("keepAlive is not supported");
    }

    @Override
    public SmsResultWrapper sendSms(String number, String text)
    {
        throw new UnsupportedOperationException("sendSms is not supported");
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(String callingNumber)
    {
        throw new UnsupportedOperationException("triggerCallback is not supported");
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String name, List<BNativeAddressBookEntry> nativeAddressBookEntryList, boolean fallbackToText)
    {
        // Returns a newly constructed wrapper with nothing set, instead of throwing.
        return new ApplicationUsersQueryResultWrapper();
    }

    @Override
    public BCmsError getLastErrorFromCMS()
    {
        // Reports only the latest stored message; before any failure, string concatenation of the
        // null field yields Error in stand alone version: null.
        return new BCmsError("Error in stand alone version: " + lastExceptionMessage);
    }

    @Override
    public int getLoginMethod()
    {
        throw new UnsupportedOperationException("getLoginMethod is not supported");
    }

    @Override
    public void setUniqueUserIdentifier(String userIdentifier)
    {
        //we will always use DUMMY_UNIQUE_USER_IDENTIFIER. return without setting
    }

    @Override
    public String getUniqueUserIdentifier()
    {
        // Always this constant, since setUniqueUserIdentifier ignores its argument.
        return DUMMY_UNIQUE_USER_IDENTIFIER;
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        throw new UnsupportedOperationException("getKeepAliveSecondsInterval is not supported");
    }

    /**
     * This and the next two init overloads do nothing, so calling one of them instead of the
     * four-argument init leaves context null.
     */
    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei, List<String>
            potentialCannonicalPhoneNumbers)
    {

    }

    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei, List<String>
            potentialCannonicalPhoneNumbers, boolean enableOverrideWithSavedLogin)
    {

    }

    @Override
    public void init(String baseDomain, String companyDomain, Context context, String imei, List<String>
            potentialCannonicalPhoneNumbers, boolean enableOverrideWithSavedLogin, int loginMethod)
    {

    }
}
