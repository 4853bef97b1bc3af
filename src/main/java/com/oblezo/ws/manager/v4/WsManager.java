/*
 * Wraps the version 4 distribution and token Hessian services behind a singleton manager that
 * keeps one shared device request object, params, and attaches a client token to it before calls.
 * init creates both proxies and fills params from TelephonyManager and Build. combinedLogin builds
 * its token from the at value stored by an earlier calculateClientToken, so getToken or another
 * transaction has to run before it. Each transaction makes its call, and on AUTHORIZATION_REQUIRED
 * it recomputes ct from the returned at and retries once. It then turns any remaining failure
 * reason into a WsException and recomputes ct for the next call. Failures are returned as null and
 * recorded as a BCmsError that getLastErrorFromCMS exposes, and a success resets that to null.
 */
package com.oblezo.ws.manager.v4;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.ManagerInterface;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * WS manager implementation for the version 4 CMS services
 */
public class WsManager extends BaseHessianManager implements WsManagerInterface {

    /**
     * Created eagerly when the class loads; the constructor is private, so only this class makes a
     * WsManager, but setInstance can swap in any ManagerInterface and getInstance then returns
     * that one.
     */
    private static ManagerInterface ourInstance = new WsManager();
    /**
     * Static, so shared by every instance; both proxies stay null until init succeeds, and every
     * transaction checks for null and returns null before touching the network.
     */
    private static DistributionHessianClientService distributionService;
    private static DistributionHessianClientTokenService tokenService;
    /**
     * The single request object sent with every distribution call; init creates it,
     * setUniqueUserIdentifier keeps its uid in step, and calculateClientToken writes at and ct
     * into it, so calls see the token left by the previous call.
     */
    private MobileDeviceRequestParams params;

    /**
     * Starts as a placeholder error so a caller asking before any call gets a non-null value; each
     * successful call sets it to null and each failure replaces it with a new BCmsError.
     */
    private BCmsError lastErrorFromCMS = new BCmsError("?", null);

    private WsManager() {
    }

    public static ManagerInterface getInstance() {
        return ourInstance;
    }

    public static void setInstance(ManagerInterface instance) {
        ourInstance = instance;
    }

    /**
     * Does nothing before the four-argument init has built params.
     */
    private void printMobileDeviceRequestParams() {
        if (params == null)
            return;
        Log.d("CMS", params.toString());
    }

    /**
     * @param baseUrl Base server url
     * @param baseTokenUrl Base server url for the token.
     * @param ctx Initialization context. This will be used when creating services proxies.
     * @param versionBuild the build part of the version
     */
    @Override
    public void init(String baseUrl, String baseTokenUrl, Context ctx, String versionBuild) {

        checkDate();

        // Assigned before the proxies are built because proxy creation uses this context's class
        // loader and the telephony lookup below uses its system service.
        context = ctx; // set (and override) the global

        // A new factory each time, so calling init again rebuilds both proxies against the new
        // base URLs.
        proxyFactory = new HessianProxyFactory();
        proxyFactory.setDebug(true);


        try {
            // The service path is appended directly after baseUrl with a slash, so baseUrl is
            // expected without a trailing slash.
            String endpointUrl = baseUrl + "/DistributionHessianClientServiceV4";
            Log.i("CMS", "Creating Hessian distribution service proxy Vs. URL " + endpointUrl);
            distributionService = (DistributionHessianClientService) proxyFactory.create(DistributionHessianClientService.class,
                    endpointUrl, context.getClassLoader());

            String endpointTokenUrl = baseTokenUrl + "/DistributionHessianClientTokenServiceV4";
            Log.i("CMS", "Creating Hessian token service proxy Vs. URL " + endpointTokenUrl);
            tokenService = (DistributionHessianClientTokenService) proxyFactory.create(DistributionHessianClientTokenService.class,
                    endpointTokenUrl, context.getClassLoader());

        } catch (MalformedURLException e) {
            // Either catch records the error and nulls distributionService so later distribution
            // calls return early; tokenService is left as assigned, and the method goes on
            // building device info regardless.
            Log.e("CMS", "Wrong distribution server address", e);
            lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            distributionService = null;
        } catch (Exception ex) {
            Log.e("CMS", "Can't open access to CMS url", ex);
            lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // Create the MobileDeviceInfo object and fill it with basic serial numbers and versions, while the MSISDN will be taken from the device if it was provided by mobile network operator
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(versionBuild);
        mdi.setPi("Android");
        String imsi, imei, msisdn;
        // These TelephonyManager reads can throw a SecurityException when the phone-state
        // permission is missing; the catch below handles any exception from this block.
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {

            imsi = tManager.getSubscriberId(); // IMSI is the unique identifier for a subscription object in a network.
            mdi.setImsi(imsi == null ? "" : imsi);

            Log.d("CMS", "Current IMSI " + imsi);


            imei = tManager.getDeviceId(); // The IMEI (International Mobile Equipment Identity)

            // overrideLoginType 0 makes getToken replace the server's af with 0, so
            // calculateClientToken takes the uid branch instead of the missing IMEI.
            if (imei == null) {
                Log.w("CMS", "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = 0;
                mdi.setImei("");
                mdi.setUuid("");
            } else {
                mdi.setImei(imei);
                // When an IMEI is available it doubles as the uuid.
                mdi.setUuid(imei);
            }

            Log.d("CMS", "Current IMEI " + imei);

            msisdn = tManager.getLine1Number();
            mdi.setMsisdn(msisdn == null ? "" : msisdn);


            Log.d("CMS", "Current MSISDN " + msisdn);
        } catch (Exception e) {
            // If the exception came part way through, msisdn and uuid keep whatever was set before
            // it; only imsi and imei are reset here, and the login type is forced to 0 as in the
            // null-IMEI case.
            Log.w("CMS", "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = 0;
            mdi.setImsi("");
            mdi.setImei("");
        }

        String deviceIdentifier = Build.DEVICE;
        mdi.setDi(deviceIdentifier);
        mdi.setOi(Build.VERSION.SDK);


        // Built from the base class's uniqueUserIdentifier as it stands now; a later
        // setUniqueUserIdentifier copies the new value into params.
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);

        String mc;
        String nc;
        // TelephonyManager returns the operator as MCC followed by MNC, e.g. "310260" splits into
        // mcc "310" and mnc "260".
        String networkOperator = tManager.getNetworkOperator();
        if (networkOperator != null) {

            // A string shorter than three characters, e.g. "12", makes substring(0, 3) throw, and
            // the catch falls back to "0" for both codes.
            try {
                mc = networkOperator.substring(0, 3);
                params.setMcc(mc);

                nc = networkOperator.substring(3);
                params.setMnc(nc);

            } catch (Exception e) {
                Log.e("CMS", "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }

        } else {
            // With no operator string both codes are sent as "0", the same as a malformed one.
            params.setMcc("0");
            params.setMnc("0");
        }

        // GPS values are not taken from the device; both are sent as zero
        // gpsn (GPS North coordinates)
        // gpst (GPS Timestamp)
        params.setGpsn(0.0F);
        params.setGpst(0.0F);

        // Set the MobileDeviceRequestParams
        params.setMdi(mdi);

        Log.i("CMS", "WS Manager was initialized OK: " + params.toString());

    }

    /**
     * The overloads with SIP server lists are empty: they build no proxies and no params, so a
     * manager set up only through them returns null from every transaction.
     */
    @Override
    public void init(String baseUrl, String baseTokenUrl, Context context, String versionBuild, List<String> sipServers) {
    	// not supported
    }

    @Override
    public void init(String baseUrl, String baseTokenUrl, Context context, String versionBuild, List<String> sipServers, boolean enableVmPresence) {
    	// not supported
    }

    @Override
    public void init(String baseUrl, String baseTokenUrl, Context context, String versionBuild, List<String> sipServers, boolean enableVmPresence, int option) {
    	// not supported
    }

    /**
     * Throws on every call; this version has no such service call.
     */
    public void updateSipConnectivityFailureStatus(int customerId, String serverIpAddress) {
    	throw new UnsupportedOperationException("updateSipConnectivityFailureStatus is not supported");    	
    }
    
    @Override
    public void setUniqueUserIdentifier(String uid){
        // The base class keeps the value for the next init; params is updated too only once init
        // has created it.
        super.setUniqueUserIdentifier(uid);
        if (params != null) {
            params.setUid(uid);
        }
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        // Null means the most recent call succeeded.
        return lastErrorFromCMS;
    }

    /**
     * Stores at in params, picks the identifier to sign according to af, records loginMethod, and
     * sets ct to DistributionServerUtils.getAuthValue(at, value). If at or value is null, ct keeps
     * its previous value. For af 2, init stores "" rather than null when no IMEI was read, so the
     * null check below passes and a ct is still computed.
     */
    protected void calculateClientToken(String at) throws WsException {
        String value = null;

        params.setAt(at);

        switch (af) {

            case 0: // Unique User Identifier
                value = params.getUid();
                loginMethod = 0;
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + value + "\"");
                break;

            case 1: // IMSI
                // init always stores an IMSI or "", so the uid fallback is reached only if the
                // device info was changed after init; loginMethod stays 1 even on fallback.
                value = params.getMdi().getImsi();
                if (value != null) {
                    Log.d("CMS", "Client token calculated using IMSI \"" + value + "\"");
                } else {
                    value = params.getUid();
                    Log.d("CMS", "IMSI is null! Client token calculated using Unique User Identifier \"" + value + "\"");
                }
                loginMethod = 1;
                break;

            case 2: // IMEI
                value = params.getMdi().getImei();
                Log.d("CMS", "Client token calculated using IMEI \"" + value + "\"");
                loginMethod = 2;
                break;

            case 3: // OS Identifier
                value = params.getMdi().getOi();
                Log.d("CMS", "Client token calculated using OS Identifier \"" + value + "\"");
                loginMethod = 3;
                break;

            // Any af outside 0 to 3 is treated like 0, including loginMethod.
            default: // should not happen
                Log.e("CMS", "Invalid Authorization Field value " + af + ". Using unique identifier.");
                value = params.getUid();
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + value + "\"");
                loginMethod = 0;
        }

        // With af 0 a null uid is tolerated and just leaves ct unchanged; any other af with a null
        // value throws, and callers report it through their generic catch.
        if ((value == null) && (af != 0)) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }

        if (at != null && value != null) {
            // Get encrypted token that should be set in params
            String encodedClientToken = DistributionServerUtils.getAuthValue(at, value);
            params.setCt(encodedClientToken);
        }
    }

    /**
     * Asks the token service for an at and af, applies overrideLoginType, retries once on
     * AUTHORIZATION_REQUIRED after computing ct, then checks the final failure reason and stores
     * the token state in params. Returns null when the proxy is missing, the call fails or any
     * failure reason remains.
     */
    @Override
    public BTokenResultWrapper getToken() {


        Log.d("CMS", "--->>> Performing getToken() CMS API");
        if (tokenService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The token service proxy was not initialized");
            return null;
        }

        BTokenResultWrapper tokw = null;
        // Network and proxy errors are swallowed here and reported as a null wrapper on the next
        // check, which records them in lastErrorFromCMS.
        try {
            tokw = tokenService.getToken();
        } catch (Exception e) {
            Log.e("CMS", "Oops", e);
        }
        if (tokw == null) {
            Log.e("CMS", "Could not perform getToken. Maybe there's no network connection?");
            lastErrorFromCMS = new BCmsError("Could not perform getToken", null);
            return null;
        }
        // Read before the try so both catch blocks can attach the reason to the recorded error.
        OperationFailureReasons failureReason = tokw.getFr();

        try {
            String at = tokw.getAt();
            this.af = tokw.getAf();

            // -1 means no override; init sets it to 0 when IMEI data could not be read, forcing
            // the uid-based token.
            if (overrideLoginType != -1)
                this.af = overrideLoginType;

            Log.e("CMS", "this.af = " + this.af);

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                Log.w("CMS", "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");

                // complete the login now
                calculateClientToken(at);
                // Unlike the first call, exceptions from this retry are not swallowed and go to
                // the catch blocks below.
                tokw = tokenService.getToken(); // Performing getToken() CMS API again

                if (tokw == null) {
                    Log.e("CMS", "Could not perform getToken (2). Maybe there's no network connection?");
                    lastErrorFromCMS = new BCmsError("Could not perform getToken", failureReason);
                    return null;
                }

                failureReason = tokw.getFr();
            }

            printObject(tokw);
            // A non-NONE reason throws here, so calculateClientToken below runs only on success;
            // it uses the at from the first response even after a retry.
            checkFailureReason(failureReason);
            calculateClientToken(at);

            lastErrorFromCMS = null;
            return tokw;
        } catch (UndeclaredThrowableException e) {
            Log.e("CMS", e.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        } catch (Exception e) {
            Log.e("CMS", "Error in getToken", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }


    // CMS TRANSACTIONS

    public ClientInfoResultWrapper getInfo() {

        // Same request and retry pattern as the other transactions. If the proxy returns null,
        // infow.getFr() throws a NullPointerException that the generic catch records.
        Log.d("CMS", "--->>> Performing getInfo() CMS API");
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        OperationFailureReasons failureReason = null;

        ClientInfoResultWrapper infow;
        try {

            String at;

            printMobileDeviceRequestParams();
            infow = distributionService.getInfo(params);

            failureReason = infow.getFr();

            at = infow.getAt();

            // The retry sends params again after calculateClientToken has stored the new at and ct
            // in them; only one retry is made.
            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(at);
                printMobileDeviceRequestParams();
                infow = distributionService.getInfo(params);

                failureReason = infow.getFr();
            }

            printObject(infow);
            checkFailureReason(failureReason);
            // Recomputes ct from the at of the first response so the next call starts with a fresh
            // token.
            calculateClientToken(at);

            lastErrorFromCMS = null;

            return infow;

        } catch (HessianConnectionException e) {
            // Connection-level failures get their own catch so the underlying cause is logged
            // separately.
            Log.e("CMS", "HessianConnectionException in getInfo", e);
            Log.e("CMS","Cause", e.getCause());
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        } catch (UndeclaredThrowableException e) {
            Log.e("CMS", "Oops... UndeclaredThrowableException: " + e.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        } catch (Exception e) {
            Log.e("CMS", "Error in getInfo", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }

    }

    /**
     * Turns every failure reason except null and NONE into a WsException whose message is a
     * resource-style key, e.g. USER_IS_LOCKED throws "ws.login.failure.userIsLocked", and unlisted
     * reasons use "ws.login.failure.default". Callers store that message in BCmsError, so the key
     * becomes the reported error text.
     */
    private void checkFailureReason(OperationFailureReasons failureReason) throws WsException {

        if (failureReason == null || failureReason == OperationFailureReasons.NONE)
            return;

        String failureMessage;

        switch (failureReason) {
            case ACCESS_DENIED:
                failureMessage = "ws.login.failure.accessDenied";
                break;
            case AUTHORIZATION_REQUIRED:
                failureMessage = "ws.login.failure.authorizationRequired";
                break;
            case BILLING_REJECT:
                failureMessage = "ws.login.failure.billingReject";
                break;
            case GEOLOCATION_IS_NOT_ALLOWED:
                failureMessage = "ws.login.failure.geoLocationIsNotAllowed";
                break;
            case INTERNAL_SERVER_ERROR:
                failureMessage = "ws.login.failure.internalServerError";
                break;
            case LOGIN_REQUIRED:
                failureMessage = "ws.login.failure.loginRequired";
                break;
            case NONE:
                return;
            case NOT_IMPLEMENTED:
                failureMessage = "ws.login.failure.notImplemented";
                break;
            case SMSC_REJECT:
                failureMessage = "ws.login.failure.smscReject";
                break;
            case TEMPORARILY_NOT_AVAILABLE:
                failureMessage = "ws.login.failure.temporarilyNotAvailable";
                break;
            case USER_DOES_NOT_EXIST:
                failureMessage = "ws.login.failure.userDoesNotExist";
                break;
            case USER_HAS_EXPIRED:
                failureMessage = "ws.login.failure.userHasExpired";
                break;
            case USER_IS_LOCKED:
                failureMessage = "ws.login.failure.userIsLocked";
                break;
            case WRONG_AUTHORIZATION_TOKEN:
                failureMessage = "ws.login.failure.wrongAuthorizationToken";
                break;
            case WRONG_DEVICE:
                failureMessage = "ws.login.failure.wrongDevice";
                break;
            case WRONG_VERSION:
                failureMessage = "ws.login.failure.wrongVersion";
                break;
            case PLATFORM_NOT_ALLOWED:
                failureMessage = "ws.login.failure.platformNotAllowed";
                break;
            case MOBILE_OPERATOR_IS_NOT_ALLOWED:
                failureMessage = "ws.login.failure.mobileOperatorIsNotAllowed";
                break;
            case TOO_MANY_ONLINE_IDENTIFIERS:
                failureMessage = "ws.login.failure.tooManyOnlineIdentifiers";
                break;
            default:
                failureMessage = "ws.login.failure.default";
                break;
        }

        throw new WsException(failureMessage);
    }

    /**
     * Always returns null without contacting the server and without changing lastErrorFromCMS.
     */
    @Override
    public SRW signup(String code) {
        return null;
    }

    @Override
    public CombinedLoginResultWrapper combinedLogin() {
        // Passes a fresh UiInfo, so the no-argument form always goes through
        // combinedLoginWithUiInfo with language and content pages filled in.
        return combinedLogin(new UiInfo());
    }


    @Override
    public CombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        // Builds ct first, from the at that an earlier calculateClientToken stored in params. It
        // then fills uiInfo, calls combinedLogin or combinedLoginWithUiInfo, retries once on
        // AUTHORIZATION_REQUIRED, checks the final reason, sets the keep-alive interval and
        // recomputes ct.
        Log.d("CMS", "--->>> Performing combinedLogin() CMS API" + (uiInfo == null ? "" : " with uiInfo requests"));

        String value = null;
        // Unlike calculateClientToken, only two cases exist here: af 0 signs the uid and every
        // other value, including 2 and 3, signs the IMSI.
        switch (this.af) {
            case 0: // UUID
                value = params.getUid();
                break;
            default: // IMSI
                value = params.getMdi().getImsi();
        }

        // Get encrypted token that should be set in params
        String encodedClientToken = DistributionServerUtils.getAuthValue(params.getAt(), value);
        params.setCt(encodedClientToken);

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }
        OperationFailureReasons failureReason = null;

        // Language and content page requests are added only to a supplied uiInfo; a null uiInfo
        // selects the plain combinedLogin call below.
        if (uiInfo != null) {
            try {
                String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                if (language.equalsIgnoreCase("iw")) // in Android, Hebrew ISO 639-1 language code is "iw"
                    language = "he"; // while in the rest of the world it's "he"
                uiInfo.setL(language);

                // Help and about pages are both requested, each with version -1L.
                List<ContentPageDescription> contentPages = new ArrayList<ContentPageDescription>();
                ContentPageDescription cpd = new ContentPageDescription();
                cpd.setType(DistributionEnums.ContentPageType.HELP);
                cpd.setVersion(-1L);
                contentPages.add(cpd);

                cpd = new ContentPageDescription();
                cpd.setType(DistributionEnums.ContentPageType.ABOUT);
                cpd.setVersion(-1L);
                contentPages.add(cpd);

                uiInfo.setCp(contentPages);
            } catch (UndeclaredThrowableException e) {
                Log.e("CMS", "Error in combinedLogin (uiInfo)", e);
            } catch (Exception e) {
                Log.e("CMS", "Error in combinedLogin", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                return null;
            }
        }

        CombinedLoginResultWrapper clrw;
        try {
            String at;
            printMobileDeviceRequestParams();

            // The ct computed above is already in params, so the first attempt sends it.
            if (uiInfo == null)
                clrw = distributionService.combinedLogin(params); // The old combinedLogin method was used
            else {
                MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
                // Populate the object
                mdrpui.setMdrp(params);
                mdrpui.setUi(uiInfo);
                // The wrapper gets params' own at, so both the nested request and the wrapper
                // carry the value ct was derived from.
                mdrpui.setAt(params.getAt()); // Use the same authorization token the client token was calculated with

                Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (1)");
                clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
            }

            // A null first response is reported here with its own message.
            if (clrw == null) {
                Log.e("CMS", "CMS error in combinedLogin");
                lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                return null;
            }

            Log.d("CMS", "Got the clrw. Proceeding (1)");
            at = clrw.getAt();

            failureReason = clrw.getFr();
            // One retry with the at from this response; the retry rebuilds the wrapper so it
            // carries the updated params and at.
            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                // complete the login now
                calculateClientToken(at);

                if (uiInfo == null)
                    clrw = distributionService.combinedLogin(params); // The old combinedLogin method was used
                else {
                    MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
                    // Populate the object
                    mdrpui.setMdrp(params);
                    mdrpui.setUi(uiInfo);
                    mdrpui.setAt(params.getAt()); // Use the same authorization token the client token was calculated with

                    Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                    clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
                }
            }

            Log.d("CMS", "Got the clrw. Proceeding (2)");
            // Re-read because the retry may have replaced clrw; this is the reason checked below.
            failureReason = clrw.getFr(); // Last failure reason
            printObject(clrw);
            checkFailureReason(failureReason);
            // When eka is set the server's kasi becomes the interval; otherwise -1 is stored.
            if (clrw.isEka())
                keepAliveSecondsInterval = clrw.getKasi();
            else
                keepAliveSecondsInterval = -1;
            // Uses the at from the first response, as the other transactions do.
            calculateClientToken(at);

            lastErrorFromCMS = null;
            return clrw;
        } catch (UndeclaredThrowableException e) {
            Log.e("CMS", e.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        } catch (Exception e) {
            Log.e("CMS", "Error in combinedLogin", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }

    }

    public void logout() {
    	// Throws on every call; this version has no logout call.
    	throw new UnsupportedOperationException("logout is not supported");
    }

    @Override
    public KeepAliveResultWrapper keepAlive() {
        // Same pattern as getInfo but without logging params and with a single catch for all
        // exceptions, including connection errors.
        Log.d("CMS", "--->>> Performing keepAlive() CMS API");
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        OperationFailureReasons failureReason = null;
        KeepAliveResultWrapper karw;

        try {

            String at;
            // A null result makes karw.getFr() throw a NullPointerException, which the catch
            // records as the error.
            karw = distributionService.keepAlive(params);

            failureReason = karw.getFr();
            at = karw.getAt();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(at);
                karw = distributionService.keepAlive(params);
                failureReason = karw.getFr();
            }

            printObject(karw);
            checkFailureReason(failureReason);
            calculateClientToken(at);

            lastErrorFromCMS = null;
            return karw;

        } catch (Exception e) {
            Log.e("CMS", "Error in keepAlive", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }

    }

    @Override
    public SmsResultWrapper sendSms(String destinationMsisdn, String text) {
        // destinationMsisdn and text are passed unchanged to both attempts; only the token fields
        // in params change between them.
        Log.d("CMS", "--->>> Performing sendSms() CMS API");
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        OperationFailureReasons failureReason = null;
        SmsResultWrapper smsrw;
        try {

            String at;

            printMobileDeviceRequestParams();
            smsrw = distributionService.sendSms(params, destinationMsisdn, text);

            failureReason = smsrw.getFr();
            at = smsrw.getAt();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(at);
                printMobileDeviceRequestParams();
                smsrw = distributionService.sendSms(params, destinationMsisdn, text);

                failureReason = smsrw.getFr();
            }

            printObject(smsrw);
            checkFailureReason(failureReason);
            calculateClientToken(at);

            lastErrorFromCMS = null;
            return smsrw;

        } catch (Exception e) {
            Log.e("CMS", "Error in sendSms", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }

    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(String calledUser) {
        // Same call, retry and token refresh pattern as sendSms, sending calledUser unchanged on
        // both attempts.
        Log.d("CMS", "--->>> Performing triggerCallback() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        OperationFailureReasons failureReason = null;
        TriggerCallbackResultWrapper tcrw;
        try {

            String at;

            printMobileDeviceRequestParams();
            tcrw = distributionService.triggerCallback(params, calledUser);

            failureReason = tcrw.getFr();
            at = tcrw.getAt();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(at);
                printMobileDeviceRequestParams();
                tcrw = distributionService.triggerCallback(params, calledUser);
                failureReason = tcrw.getFr();
            }

            printObject(tcrw);
            checkFailureReason(failureReason);

            calculateClientToken(at);

            lastErrorFromCMS = null;
            return tcrw;
        } catch (Exception e) {
            Log.e("CMS", "Error in triggerCallback", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }

    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String text, List<BNativeAddressBookEntry> addressBookEntries, boolean host) {
        // Same pattern as the other transactions, but this result type exposes getFailureReason
        // and getAuthorizationToken instead of getFr and getAt.
        Log.d("CMS", "--->>> Performing queryApplicationUsers() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        OperationFailureReasons failureReason = null;
        ApplicationUsersQueryResultWrapper auqrw;
        try {

            String at;

            printMobileDeviceRequestParams();
            // Built once and reused for the retry, so both attempts send the same query and
            // address book entries.
            ApplicationUsersQueryRequest aurequest = new ApplicationUsersQueryRequest(text, addressBookEntries);

            auqrw = distributionService.queryApplicationUsers(params, aurequest, host);

            failureReason = auqrw.getFailureReason();
            at = auqrw.getAuthorizationToken();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(at);
                printMobileDeviceRequestParams();
                auqrw = distributionService.queryApplicationUsers(params, aurequest, host);
                failureReason = auqrw.getFailureReason();
            }

            printObject(auqrw);
            checkFailureReason(failureReason);

            calculateClientToken(at);

            lastErrorFromCMS = null;
            return auqrw;
        } catch (Exception e) {
            Log.e("CMS", "Error in queryApplicationUsers", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }

    }

	public void loginToCommons(String userName, String password, String domain) {
		// Throws on every call; this version has no such login.
		throw new UnsupportedOperationException("loginToCommons is not supported");
	}

}
