/*
 * Client for the two Hessian remote services of a distribution server. init builds both service
 * proxies and one MobileDeviceRequestParams describing the device, and every distribution-service
 * call sends that shared params object. Each remote method follows the same steps: call the
 * service, and if the failure reason is AUTHORIZATION_REQUIRED, run calculateClientToken on the
 * returned token and retry once. Then checkFailureReason turns any reason other than NONE into a
 * WsException, and the client token is recomputed before the response is returned. On any failure
 * the method returns null and keeps the cause in lastErrorFromCMS. init must run first, and
 * getToken sets af, which picks the identifier the later calls combine with the token.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * CmsManager is responsible to invoke the CMS calls for generic purposes. The proxies
 * to the webservice get initialized on init() call.
 * <ul>
 * <li>init(): initializes the Hessian proxies</li>
 * <li>signup(): performs the Signup call and returns the response object</li>
 * <li>combinedLogin(): performs the CombinedLogin call and returns the response object</li>
 * <li>keepAlive(): performs the KeepAlive call and returns the response object</li>
 * <li>getToken(): performs the getToken call and returns the response object</li>
 * <li>sendSms(): performs the SendSMS call and returns the response object</li>
 * <li>triggerCallback(): performs the TriggerCallback call and returns the response object</li>
 * <li>queryApplicationUsers(): performs the QueryApplicationUsers call and returns the response object</li>
 * <li>getLastErrorFromCMS(): returns the last CMS error message or null of there wasn't any</li>
 * </ul>
 * 
 * Some of the methods are implemented in this class but they need all proxies to be initialized,
 * unless you might face a nullpointer exception.
 */
public abstract class CmsManagerBase extends BaseHessianManager implements ManagerInterface {

    private static final String TAG = "CmsManagerBase";

    /**
     * Static, so every instance shares the proxies and any init call replaces them for all
     * instances. The remote methods check this proxy for null and return null at once when it is
     * missing.
     */
    protected static DistributionHessianClientService distributionService;
    /**
     * Used only by getToken, which returns null when this proxy is null. The failure branches in
     * init clear only distributionService, so this field keeps whatever value it had before.
     */
    protected static DistributionHessianClientTokenService tokenService;

    /**
     * Created by init and sent, or wrapped, in every distribution-service call.
     * calculateClientToken and combinedLogin write the stored and client tokens into it, and
     * setUniqueUserIdentifier mirrors the user id into it, so it carries state from one call to
     * the next.
     */
    protected MobileDeviceRequestParams params;

    /**
     * Starts as a non-null error, so getLastErrorFromCMS reports an error until some call
     * succeeds. Each successful remote call sets it to null, and each failure path replaces it
     * with a BCmsError holding the message and, where known, the last failure reason.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    /**
     * Returns early when params is null, so logging before init does not throw.
     */
    protected void printMobileDeviceRequestParams() {
        if(params == null){
            return;
        }
        Log.d(TAG, params.toString());
    }

    @Override
    public void init(String urlServer, String cmsToken, Context applicationContext,  String versionBrand){
        // Delegates with a null certificate filter.
        init(urlServer, cmsToken, applicationContext, versionBrand, null);
    }
    @Override
    public void init(String urlServer, String cmsToken, Context applicationContext,  String versionBrand, List<String> sslCertificateFilter){
        // Delegates with debug set to false.
        init(urlServer, cmsToken, applicationContext, versionBrand, sslCertificateFilter, false);
    }
    @Override
    public void init(String urlServer, String cmsToken, Context applicationContext,  String versionBrand, List<String> sslCertificateFilter, boolean debug){
        // Delegates to the seven-argument overload with debug false and a read timeout of -1.
        init(urlServer, cmsToken, applicationContext, versionBrand, sslCertificateFilter, false, -1);
    }
    @Override
    public void init(String urlServer, String cmsToken, Context applicationContext,  String versionBrand, List<String> sslCertificateFilter, boolean debug, int debugReadTimeout) {

        checkDate();
        
        this.context = applicationContext;
        // A new factory is created on every init, so each call rebuilds both proxies from scratch.
        this.proxyFactory = new HessianProxyFactory();
        proxyFactory.setDebug(true);

        // Create a new proxy
        try {
            
            // The distribution proxy path is urlServer plus a fixed service suffix, while the
            // token proxy below uses cmsToken as its base address instead.
            String theUrl = urlServer + "/DistributionHessianClientServiceV5";
            Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL " + theUrl);
            distributionService = (DistributionHessianClientService) proxyFactory.create(DistributionHessianClientService.class, theUrl,
                    applicationContext.getClassLoader());

            // cmsToken is used here as the base address of the token service, not as a credential.
            String murlTokenService = cmsToken + "/DistributionHessianClientTokenServiceV5";

            Log.i(TAG, "Creating Hessian token service proxy Vs. URL "+murlTokenService);
            tokenService = (DistributionHessianClientTokenService) proxyFactory.create( DistributionHessianClientTokenService.class, murlTokenService,
                    applicationContext.getClassLoader());

            
        } catch (MalformedURLException e) {
            Log.e(TAG, "Wrong distribution server address", e);
            lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            // Only the distribution proxy is cleared on failure, so its later null checks make the
            // remote methods return null. Device data collection below still runs.
            distributionService = null;
        } catch (Exception e) {
            Log.e(TAG, "Can't open access to CMS url", e);
            lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // Collects version, brand, platform and telephony identifiers into the object that
        // calculateClientToken and combinedLogin later read through params.getMdi().
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        
        mdi.setVbr(versionBrand);
        
        mdi.setPi("Android");

        // This lookup is outside the try below, and getNetworkOperator is called on it again
        // further down, after the catch block.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // All three telephony reads share one try: if any read throws, the ones after it are
        // skipped, and IMSI and IMEI are set to empty strings.
        try {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi == null) {
                // A null IMSI is stored as an empty string, so the af == 1 branch of
                // calculateClientToken sees "" rather than null whenever this assignment holds.
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d(TAG, "Current IMSI " + imsi);

            String imei = telephonyManager.getDeviceId();
            if (imei == null) {
                Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
                // Setting overrideLoginType to 0 makes getToken replace the server-chosen af with
                // 0, so calculateClientToken then uses the unique user id instead of the device
                // identifiers.
                overrideLoginType = 0;
                mdi.setImei("");
                mdi.setUuid("");
            } else {
                mdi.setImei(imei);
                // The IMEI also serves as the UUID when one is available.
                mdi.setUuid(imei);
            }
            Log.d(TAG, "Current IMEI " + imei);

            String msisdn = telephonyManager.getLine1Number();
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }
            Log.d(TAG, "Current MSISDN " + msisdn);
        } catch (Exception e) {
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            // Same fallback as a missing IMEI: later getToken calls force af to 0.
            overrideLoginType = 0;
            mdi.setImsi("");
            mdi.setImei("");
        }

        mdi.setDi(Build.DEVICE);

        // Build.VERSION.SDK is the API level as a string, and it is the value that af == 3 uses as
        // the authorization identifier.
        mdi.setOi(Build.VERSION.SDK);

        // Built from the inherited uniqueUserIdentifier, so an id set before init carries into the
        // request parameters.
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);

        // The operator string is split with the first three characters as MCC and the rest as MNC.
        // For example, "310260" gives MCC "310" and MNC "260". A shorter string such as "31" makes
        // substring(0, 3) throw, and both values fall back to "0".
        String networkOperator = telephonyManager.getNetworkOperator();

        if (networkOperator != null) {
            try {
                String mcc = networkOperator.substring(0, 3);
                params.setMcc(mcc);
                String mnc = networkOperator.substring(3);
                params.setMnc(mnc);
            } catch (Exception e) {
                Log.e(TAG, "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }

        // GPS values are always sent as zero from here.
        params.setGpsn(0.0f);
        params.setGpst(0.0f);
        params.setMdi(mdi);

        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
    }
    @Override
    public SRW signup(String uniqueUserIdentifier) {
        SRW toReturn = null;

        Log.d(TAG, "--->>> Performing signup() CMS API");

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return toReturn;
        }

        OperationFailureReasons reason = null;
        String authorizationToken = null;
        try {
            printMobileDeviceRequestParams();

            SignupResultWrapper srw = distributionService.signup(uniqueUserIdentifier, params);
            reason = srw.getFr();
            authorizationToken = srw.getAt();

            // One retry only: after the client token is computed from the returned token, a second
            // AUTHORIZATION_REQUIRED reaches checkFailureReason and ends as a WsException.
            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                // Let's calculate the token, and perform signup() again.
                calculateClientToken(authorizationToken);
                printMobileDeviceRequestParams();
                srw = distributionService.signup(uniqueUserIdentifier, params);
                reason = srw.getFr();
            }

            printObject(srw);

            // Throws for any reason other than null or NONE. The generic catch below then stores
            // the message key, such as "ws.login.failure.userIsLocked", in lastErrorFromCMS.
            checkFailureReason(reason);

            // authorizationToken is not reassigned after a retry, so this uses the token from the
            // first response. It also sets loginMethod to match af.
            calculateClientToken(authorizationToken);

            toReturn = new SRW(srw);
            
            String cUniqueUserIdentifier = toReturn.getCmsUniqueID();

            // With no caller identifier, the server's id is adopted, and its absence is a failure.
            // With a caller identifier, a mismatch is logged and the caller's value is kept.
            if (uniqueUserIdentifier == null || uniqueUserIdentifier.equals("")) {
                if (cUniqueUserIdentifier != null) {
                    setUniqueUserIdentifier(cUniqueUserIdentifier);
                } else {
                    Log.e(TAG, "CMS did not return a Unique ID");
                    lastErrorFromCMS = new BCmsError("CMS did not return a Unique ID");
                    return null;
                }
            } else {
                if (!uniqueUserIdentifier.equals(cUniqueUserIdentifier)) {
                    String errmsg = "Unique ID from CMS " + cUniqueUserIdentifier + " does not match the given one " + uniqueUserIdentifier;
                    Log.e(TAG, errmsg);
                    lastErrorFromCMS = new BCmsError(errmsg);
                }
                setUniqueUserIdentifier(uniqueUserIdentifier);
            }
            lastErrorFromCMS = null;
            return toReturn;

        } catch (HessianConnectionException ex) {
            Log.e(TAG, "HessianConnectionException in signup",ex);
            Log.e(TAG, "Cause", ex.getCause());
            // reason holds the failure reason of the last response received, or null if the first
            // call itself threw.
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        } catch (UndeclaredThrowableException ex) {
            // UndeclaredThrowableException wraps a checked exception that a dynamic proxy method
            // did not declare, so the wrapped class name is logged.
            Log.e(TAG, "Oops... UndeclaredThrowableException: " + ex.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        } catch (Exception ex) {
            Log.e(TAG, "Error in signup",ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        }
        return null;
    }

    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        super.setUniqueUserIdentifier(uniqueUserIdentifier);
        if (params != null) {
            params.setUid(uniqueUserIdentifier);
        }
    }
    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }

    /**
     * Stores the authorization token and computes the client token from the
     * identifier selected by the authorization field.
     */
    protected void calculateClientToken(String cToken) throws WsException {

        Log.d(TAG,"calculateClientToken CmsManagerBase");
        
        String authValue = null;
        
        // The raw token is stored even when no client token can be derived below, and
        // combinedLogin later reads it back through params.getAt().
        params.setAt(cToken);

        switch (af) {
        case 0:
            authValue = params.getUid();
            loginMethod = 0;
            Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authValue + "\"");
            break;
        case 1:
            authValue = params.getMdi().getImsi();
            loginMethod = 1;
            if (authValue == null) {
                authValue = params.getUid();
                Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + authValue + "\"");
            } else {
                Log.d(TAG, "Client token calculated using IMSI \"" + authValue + "\"");
            }
            break;
        case 2:
            authValue = params.getMdi().getImei();
            loginMethod = 2;
            Log.d(TAG, "Client token calculated using IMEI \"" + authValue + "\"");
            break;
        case 3:
            authValue = params.getMdi().getOi();
            loginMethod = 3;
            Log.d(TAG, "Client token calculated using OS Identifier \"" + authValue + "\"");
            break;
        default:
            Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
            authValue = params.getUid();
            loginMethod = 0;
            Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authValue + "\"");
            break;
        }

        if (authValue == null && af != 0) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }

        if (cToken != null && authValue != null) {

            authValue = DistributionServerUtils.getAuthValue(cToken, authValue);

            params.setCt(authValue);
        }
    }

    @Override
    public BTokenResultWrapper getToken() {

        Log.d(TAG, "--->>> Performing getToken() CMS API");

        if (tokenService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
            return null;
        }

        BTokenResultWrapper toReturn = null;
        String authorizationToken = null;

        // Any exception from the proxy is treated the same as a null response, and both give the
        // generic getToken error below.
        try {
            toReturn = tokenService.getToken();
        } catch (Exception e) {
            Log.e(TAG, "Oops", e);
            toReturn = null;
        }
        
        if (toReturn == null) {
            Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
            lastErrorFromCMS = new BCmsError("Could not perform getToken", null);
            return null;
        }

        OperationFailureReasons reason = toReturn.getFr();
        try {

            authorizationToken = toReturn.getAt();

            af = toReturn.getAf();
            // A forced login type from init, where the value 0 is set when device identifiers
            // could not be read, overrides the server's choice. For example, a server af of 2 with
            // overrideLoginType 0 becomes 0.
            if (overrideLoginType != -1) {
                af = overrideLoginType;
            }

            Log.e(TAG, "this.af = " + af);

            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                // The second response's token is not kept; calculateClientToken after
                // checkFailureReason still uses the first one.
                calculateClientToken(authorizationToken);
                toReturn = tokenService.getToken();
                if (toReturn == null) {
                    Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
                    lastErrorFromCMS = new BCmsError("Could not perform getToken", reason);
                    return null;
                }
                reason = toReturn.getFr();
            }

            printObject(toReturn);
            checkFailureReason(reason);

            // Runs with the final af, so loginMethod and the client token on params match the
            // identifier that was chosen.
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
            return toReturn;
        } catch (UndeclaredThrowableException ex) {
            Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        } catch (Exception ex) {
            Log.e(TAG, "Error in getToken", ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        }
        return null;
    }

    /**
     * Null and NONE return normally. Every other reason throws a WsException whose message is a
     * "ws.login.failure.*" key, and enum values not listed here get the default key. Callers place
     * this call after their single retry, so any failure left after the retry aborts the call.
     */
    protected void checkFailureReason(OperationFailureReasons reason) throws WsException {
        if (reason != null) {
            String m = null;
            switch (reason) {
            case ACCESS_DENIED:
                m = "ws.login.failure.accessDenied";
                break;
            case AUTHORIZATION_REQUIRED:
                m = "ws.login.failure.authorizationRequired";
                break;
            case BILLING_REJECT:
                m = "ws.login.failure.billingReject";
                break;
            case GEOLOCATION_IS_NOT_ALLOWED:
                m = "ws.login.failure.geoLocationIsNotAllowed";
                break;
            case INTERNAL_SERVER_ERROR:
                m = "ws.login.failure.internalServerError";
                break;
            case LOGIN_REQUIRED:
                m = "ws.login.failure.loginRequired";
                break;
            case NONE:
                return;
            case NOT_IMPLEMENTED:
                m = "ws.login.failure.notImplemented";
                break;
            case SMSC_REJECT:
                m = "ws.login.failure.smscReject";
                break;
            case TEMPORARILY_NOT_AVAILABLE:
                m = "ws.login.failure.temporarilyNotAvailable";
                break;
            case USER_DOES_NOT_EXIST:
                m = "ws.login.failure.userDoesNotExist";
                break;
            case USER_HAS_EXPIRED:
                m = "ws.login.failure.userHasExpired";
                break;
            case USER_IS_LOCKED:
                m = "ws.login.failure.userIsLocked";
                break;
            case WRONG_AUTHORIZATION_TOKEN:
                m = "ws.login.failure.wrongAuthorizationToken";
                break;
            case WRONG_DEVICE:
                m = "ws.login.failure.wrongDevice";
                break;
            case WRONG_VERSION:
                m = "ws.login.failure.wrongVersion";
                break;
            case PLATFORM_NOT_ALLOWED:
                m = "ws.login.failure.platformNotAllowed";
                break;
            case MOBILE_OPERATOR_IS_NOT_ALLOWED:
                m = "ws.login.failure.mobileOperatorIsNotAllowed";
                break;
            case TOO_MANY_ONLINE_IDENTIFIERS:
                m = "ws.login.failure.tooManyOnlineIdentifiers";
                break;
            default:
                m = "ws.login.failure.default";
                break;
            }
            throw new WsException(m);
        }
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo UiInfo) {

        Log.d(TAG, "--->>> Performing combinedLogin() CMS API" + (UiInfo == null ? "" : " with uiInfo requests"));
        BCombinedLoginResultWrapper toReturn = null;
        OperationFailureReasons reason = null;
        String authorizationToken = null;

        // The client token is recomputed from the stored token before the call, using the
        // identifier named by af as in calculateClientToken.
        String identifier = af == 1 ? params.getMdi().getImsi() : af == 2 ? params.getMdi().getImei() : af == 3 ? params.getMdi().getOi() : params.getUid();

        String cToken = DistributionServerUtils.getAuthValue(params.getAt(), identifier);
        params.setCt(cToken);

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return toReturn;
        }
        try {

            if (UiInfo != null) {
                try {
                    // Overwrites whatever language and content pages the caller set on UiInfo: the
                    // request always asks for "en" plus the HELP and ABOUT pages, each with
                    // version -1.
                    UiInfo.setL("en");
                    List<ContentPageDescription> contentPages = new ArrayList<ContentPageDescription>();
                    ContentPageDescription help = new ContentPageDescription();
                    help.setType(DistributionEnums.ContentPageType.HELP);
                    help.setVersion(-1l);
                    contentPages.add(help);
                    ContentPageDescription about = new ContentPageDescription();
                    about.setType(DistributionEnums.ContentPageType.ABOUT);
                    about.setVersion(-1l);
                    contentPages.add(about);
                    UiInfo.setCp(contentPages);
                } catch (UndeclaredThrowableException ex) {
                    Log.e(TAG, "Error in combinedLogin (uiInfo)",ex);
                }
            }

            printMobileDeviceRequestParams();
            
            CombinedLoginResultWrapper clrw = null;

            if (UiInfo == null) {
                clrw = distributionService.combinedLogin(params);
            } else {
                // The wrapper takes params, the UI info and the stored token, and it is rebuilt
                // from scratch on the retry below.
                MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
                mdrpui.setMdrp(params);
                mdrpui.setUi(UiInfo);
                mdrpui.setAt(params.getAt());

                Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");

                clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
            }

            if (clrw == null) {
                Log.e(TAG, "CMS error in combinedLogin");
                lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                return null;
            } else {
                Log.d(TAG, "Got the clrw. Proceeding (1)");
            }

            authorizationToken = clrw.getAt();
            reason = clrw.getFr();

            // Single retry after the client token is recomputed; the same branch on UiInfo chooses
            // the plain or UI-info call again.
            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                // Let's calculate the token, and perform combinedLogin() again.
                calculateClientToken(authorizationToken);

                if (UiInfo == null) {
                    clrw = distributionService.combinedLogin(params);
                } else {
                    MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
                    mdrpui.setMdrp(params);
                    mdrpui.setUi(UiInfo);
                    mdrpui.setAt(params.getAt());
                    Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                    clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
                }
            }

            Log.d(TAG, "Got the clrw. Proceeding (2)");

            reason = clrw.getFr();
            
            printObject(clrw);
            
            checkFailureReason(reason);

            toReturn = clrw;

            // keepAliveSecondsInterval takes the server's interval only when the response enables
            // keep-alive; otherwise -1 is stored.
            if (clrw.isEka()) {
                keepAliveSecondsInterval = clrw.getKasi();
            } else {
                keepAliveSecondsInterval = -1;
            }

            // Uses the first response's token, since authorizationToken is not reassigned after
            // the retry.
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
            return toReturn;

        } catch (UndeclaredThrowableException ex) {
            Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(ex.getMessage(),reason);
        } catch (Exception ex) {
            Log.e(TAG, "Error in combinedLogin",ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(),reason);
        }
        return null;
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        // Always passes a fresh UiInfo, so this overload always goes through
        // combinedLoginWithUiInfo with the default language and content-page requests.
        return combinedLogin(new UiInfo());
    }

    @Override
    public KeepAliveResultWrapper keepAlive() {
        KeepAliveResultWrapper toReturn = null;
        Log.d(TAG, "--->>> Performing keepAlive() CMS API");

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return toReturn;
        }

        OperationFailureReasons reason = null;
        String authorizationToken = null;
        try {
            toReturn = distributionService.keepAlive(params);

            reason = toReturn.getFr();

            authorizationToken = toReturn.getAt();
            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                // Let's calculate the token, and perform keepAlive() again.
                calculateClientToken(authorizationToken);
                // Single retry after calculateClientToken has refreshed params with the returned
                // token.
                toReturn = distributionService.keepAlive(params);
                reason = toReturn.getFr();
            }

            printObject(toReturn);

            // Any failure reason left after the retry throws here, and the catch below records the
            // message key and the reason.
            checkFailureReason(reason);

            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
            return toReturn;
        } catch (Exception ex) {
            Log.e(TAG, "Error in keepAlive",ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        }
        return null;
    }

    @Override
    public SmsResultWrapper sendSms(String phoneNumber, String text) {
        SmsResultWrapper toReturn = null;
        Log.d(TAG, "--->>> Performing sendSms() CMS API");

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return toReturn;
        }

        OperationFailureReasons reason = null;

        String authorizationToken = null;
        try {

            printMobileDeviceRequestParams();

            SmsResultWrapper smsResultWrapper = distributionService.sendSms(params, phoneNumber, text);
            
            reason = smsResultWrapper.getFr();
            
            authorizationToken = smsResultWrapper.getAt();
            
            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                // Let's calculate the token, and perform sendSms() again.
                calculateClientToken(authorizationToken);
                
                printMobileDeviceRequestParams();

                // The retry repeats the same phone number and text with the refreshed params.
                smsResultWrapper = distributionService.sendSms(params, phoneNumber, text);
                
                reason = smsResultWrapper.getFr();
            }

            toReturn = smsResultWrapper;
            printObject(toReturn);

            checkFailureReason(reason);

            // Recomputes the client token from the first response's token so that later calls
            // start from it.
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
            return toReturn;

        } catch (Exception ex) {
            Log.e(TAG, "Error in sendSms",ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        }
        return null;
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(String phoneNumber) {

        TriggerCallbackResultWrapper toReturn = null;
        Log.d(TAG, "--->>> Performing triggerCallback() CMS API");

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return toReturn;
        }
        
        OperationFailureReasons reason = null;
        String authorizationToken = null;
        try {
            
            printMobileDeviceRequestParams();

            toReturn = distributionService.triggerCallback(params, phoneNumber);

            reason = toReturn.getFr();
            
            authorizationToken = toReturn.getAt();

            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                // Let's calculate the token, and perform triggerCallback() again.
                calculateClientToken(authorizationToken);

                printMobileDeviceRequestParams();
                
                // Same phone number on the retry, with params updated by calculateClientToken.
                toReturn = distributionService.triggerCallback(params, phoneNumber);
                
                reason = toReturn.getFr();
            }

            printObject(toReturn);

            checkFailureReason(reason);

            // Leaves the client token on params for the next call, derived from the first
            // response's token.
            calculateClientToken(authorizationToken);
            
            lastErrorFromCMS = null;
            return toReturn;
        } catch (Exception ex) {
            Log.e(TAG, "Error in triggerCallback",ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        }
        return null;
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String scope, List<BNativeAddressBookEntry> nativeAddressBook, boolean deviceAddressBookIsFull) {
        ApplicationUsersQueryResultWrapper toReturn = null;
        Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return toReturn;
        }

        OperationFailureReasons reason = null;

        String authorizationToken = null;

        try {
            
            printMobileDeviceRequestParams();
            
            ApplicationUsersQueryRequest query = new ApplicationUsersQueryRequest(scope, nativeAddressBook);
            
            toReturn = distributionService.queryApplicationUsers(params, query, deviceAddressBookIsFull);

            // This response type exposes the failure reason and token through getFailureReason and
            // getAuthorizationToken rather than getFr and getAt, but they feed the same retry and
            // check steps.
            reason = toReturn.getFailureReason();
            
            authorizationToken = toReturn.getAuthorizationToken();

            if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                // Let's calculate the token, and perform queryApplicationUsers() again.
                calculateClientToken(authorizationToken);
                
                printMobileDeviceRequestParams();

                // Same query object and flag on the retry, with the refreshed params.
                toReturn = distributionService.queryApplicationUsers(params, query, deviceAddressBookIsFull);
                
                reason = toReturn.getFailureReason();
            }

            printObject(toReturn);

            checkFailureReason(reason);

            // The client token is recomputed from the first response's token, and loginMethod is
            // reset from af, before the result is returned.
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
            return toReturn;

        } catch (Exception ex) {
            Log.e(TAG, "Error in queryApplicationUsers",ex);
            lastErrorFromCMS = new BCmsError(ex.getMessage(), reason);
        }
        return null;
    
    }
}
