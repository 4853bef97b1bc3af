/*
 * Client-side manager that talks to the CMS through three Hessian proxies (distribution,
 * integration, token) and a set of JSON-over-HTTP integration endpoints, and downloads a language
 * resource file with an HTTP GET. init must run first. It creates the shared static proxies and
 * builds the single MobileDeviceRequestParams object from telephony and build data, which every
 * later call sends and changes. The usual sequence is getToken to obtain the authorization token
 * (at), then activateV2 or the authenticate calls, then combinedLogin and keepAlive. Each API call
 * derives the client token (ct) from at, calls the server, and retries once with the server's new
 * at on AUTHORIZATION_REQUIRED; any other failure reason throws internally. On success it stores
 * the new at and recomputes ct. Failures never propagate: the method returns null and records the
 * cause in lastErrorFromCMS, which success clears.
 */
package com.oblezo.ws.manager.v6;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.BaseSRW;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.WsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * @exclude This Class wraps the HessianProxy for CMS Manager
 * 
 */
public class CmsManagerV6 extends BaseHessianManager implements CmsManagerInterfaceV6 {
	
	
	private static final String TAG = "CMSV6";
	
	/**
	 * Compared with the HTTP status code in getClientLanguageResource to decide whether the
	 * response body is saved.
	 */
	public  static final int RESULT_OK = 200;
	public  static final int RESULT_NOT_FOUND = 404 + 80;
	public  static final int RESULT_INTERNAL_SERVER_ERROR = 500;
	
	/**
	 * The proxies are static, so every instance, including one installed by setInstance, shares
	 * whatever the most recent init created; until init creates them they are null and the API
	 * methods return null.
	 */
	protected static DistributionHessianClientService distributionService;
	protected static DistributionHessianClientTokenService tokenService;
	protected static IntegrationHessianClientService integrationService;
	/**
	 * Singleton slot read by getInstance; setInstance can put any CmsManagerInterfaceV6
	 * implementation here.
	 */
	public static CmsManagerInterfaceV6 instance;
	
	/**
	 * Root address recorded by init; the Hessian service URLs and the REST integration endpoint
	 * URLs are both built by appending paths to it.
	 */
	protected String baseUrl;
	
	/**
	 * The one request object sent with every distribution and integration call. init replaces it;
	 * the API methods update its at, ct and uid in place, so each call sees the results of the
	 * previous ones.
	 */
	protected MobileDeviceRequestParams params;	
	
	/**
	 * All timeouts are milliseconds. The read timeout is fixed, connectionTimeOut is static and
	 * only changed by init with a positive seconds value, and shortTimeout is passed to
	 * performHttpPost for the REST calls.
	 */
	private final static long READ_CONNECTION_TIMEOUT = 15000; //ms
	private static long connectionTimeOut = 15000;
	private static int shortTimeout = 15000;
	/**
	 * Algorithm name used for both the key spec and the Mac in calculateHMACToken.
	 */
	private static final String HASH_ALGORITHM = "HmacSHA256";
	/**
	 * Mixed into every MD5 token by calculateToken, between the key and the message; changing it
	 * changes every client token computed that way.
	 */
	private static final String SHARED_SECRET = "vF+kyeFY6Skqg6tXQryfkjBW44MlGoGAO7dF6yPRCxOceduNjj2OdMOXD8LjWVraaukkB3ItGT/W";
	/**
	 * Starts as a placeholder error so getLastErrorFromCMS reports something before any call; each
	 * API method sets it to null on success or to a new BCmsError on failure.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?",null);
	/**
	 * Held from firstAuthenticate for getAuthValue. password is assigned nowhere else, so while it
	 * is null or empty the hash stored under PREF_FA is used instead.
	 */
	private String username;
	private String password;
	/**
	 * Private SharedPreferences file and its keys: PREF_KEY holds the encryption key and PREF_UUID
	 * the user identifier returned by activateV2, and PREF_FA holds the username/password hash
	 * saved by getAuthValue.
	 */
	private static final String PREF_CMSCLIENT = "CmsClient";
	private static final String PREF_KEY = "CmsClientKey";
	private static final String PREF_UUID = "CmsClientUuid";
	private static final String PREF_FA = "CmsClientFa";
	/**
	 * Path under baseUrl for the JSON endpoints; the operation name is appended, e.g. baseUrl +
	 * this path + "resetService".
	 */
	private static final String INTEGRATION_ENDPOINT = "/rest/IntegrationClientRESTServiceV2/";
	
	 /**
     * AES key.
     */
    private static byte[] AES_KEY = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	
    /**
     * Combined login with default ui info.
     * @return BCombinedLoginResultWrapper object
     */
    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
    	// Passing a fresh UiInfo rather than null selects the combinedLoginWithUiInfo path, so the
    	// server is asked for English with help and about content pages.
    	return combinedLogin(new UiInfo());
    }
    
    /**
     * Static instance accessor
     * @return CmsManagerV6 instance
     */
    
    public static CmsManagerInterfaceV6 getInstance() {
    	// Created lazily on first use unless setInstance has already installed an implementation.
    	if (instance == null)
    	{
    		instance =  new CmsManagerV6();
    	}
    	
		return instance;
	}
    
    
    /**
     * Replace manager default implementation.
     */

    public static void setInstance(CmsManagerInterfaceV6 instance) {
		// Later getInstance calls return this object; passing null makes the next getInstance
		// build a new CmsManagerV6.
		CmsManagerV6.instance = instance;
	}
    
	/**
	 * <p>
	 * Initialize the CMS Manager with Hessian support.
	 * </p>
	 * @param baseUrl - distribution and integration service server address
	 * @param integrationBaseUrl - token service server address
	 * @param context
	 */
	@Override
	public  void init(String baseUrl, String integrationBaseUrl, Context context, String versionBranch) {
		// Forwards with no certificate issuers.
		init(baseUrl, integrationBaseUrl, context, versionBranch, null);

	}

	/**
	 * <p>
	 * Initialize the CMS Manager with Hessian support.
	 * </p>
	 * @param baseUrl - distribution and integration service server address
	 * @param integrationBaseUrl - token service server address
	 * @param context
	 * @param certificateIssuers - Trusted certificate issuers when using HTTPS protocol 
	 */
	@Override
	public  void init(String baseUrl, String integrationBaseUrl, Context context, String versionBranch, List<String> certificateIssuers) {
		// Forwards with null issuers and initialize false.
		init(baseUrl, integrationBaseUrl, context, versionBranch, null, false);
	}

	/**
	 * <p>
	 * Initialize the CMS Manager with Hessian support.
	 * </p>
	 * @param baseUrl - distribution and integration service server address
	 * @param integrationBaseUrl - token service server address
	 * @param context
	 * @param certificateIssuers - Trusted certificate issuers when using HTTPS protocol 
	 * @param initialize - not used: the Hessian proxy factory has no init
	 */
	@Override
	public void init(String baseUrl, String integrationBaseUrl, Context context, String versionBranch, List<String> certificateIssuers, boolean initialize) {
		// A value of -1 leaves the static connectionTimeOut at its current value, which is 15000
		// ms unless an earlier init changed it.
		init(baseUrl, integrationBaseUrl, context, versionBranch, null, false, -1);
	}
	
	/**
	 * <p>
	 * Initialize the CMS Manager with Hessian support.
	 * </p>
	 * @param baseUrl - distribution and integration service server address
	 * @param integrationBaseUrl - token service server address
	 * @param context
	 * @param certificateIssuers - not used: the Hessian proxy factory has no issuer filter
	 * @param initialize - not used: the Hessian proxy factory has no init
	 * @param connectionTimeOutSeconds the connection timeout in seconds
	 */
	@Override
	public void init(String baseUrl, String integrationBaseUrl, Context context, String versionBranch, List<String> certificateIssuers, boolean initialize, int connectionTimeOutSeconds) {	
		
		checkDate();
	
		// Stored in the base class; the SharedPreferences helpers below read it, so they cannot
		// run before init.
		this.context = context;
		// Seconds become milliseconds only for positive input: 30 gives 30000 ms, while 0 or -1
		// leave the previous value, which persists across inits because the field is static.
		if (connectionTimeOutSeconds > 0) {
			connectionTimeOut = connectionTimeOutSeconds * 1000;
		}
		Log.d(TAG, "connection timeout to: " + connectionTimeOut);
		// A new factory is built on each init; the read timeout stays at 15000 ms whatever the
		// connect timeout is set to.
		proxyFactory = new HessianProxyFactory();
		proxyFactory.setReadTimeout(READ_CONNECTION_TIMEOUT);
		proxyFactory.setConnectTimeout(connectionTimeOut);

		proxyFactory.setDebug(true);

		try {
			this.baseUrl=baseUrl;
			// The distribution and integration proxies share baseUrl, while the token proxy is
			// built from integrationBaseUrl; the class loader from context is handed to Hessian to
			// create each proxy.
			String url = baseUrl + "/DistributionHessianClientServiceV6";
			Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL " + url);

			distributionService = (DistributionHessianClientService) proxyFactory.create(DistributionHessianClientService.class,url,context.getClassLoader());

            String integrationUrl = baseUrl + "/IntegrationHessianClientServiceV2";
            Log.i(TAG, "Creating Hessian integration service proxy Vs. URL " + integrationUrl);
            integrationService = (IntegrationHessianClientService) proxyFactory.create(IntegrationHessianClientService.class,integrationUrl,context.getClassLoader());
            
            String tokUrl = integrationBaseUrl + "/DistributionHessianClientTokenServiceV6";
			Log.i(TAG, "Creating Hessian token service proxy Vs. URL " + tokUrl);
			tokenService = (DistributionHessianClientTokenService) proxyFactory.create(DistributionHessianClientTokenService.class,tokUrl,context.getClassLoader());
		} catch (MalformedURLException ex) {
			// Either failure clears only distributionService, the proxy most methods test before
			// calling; the other two keep whatever value they had, and the message is kept in
			// lastErrorFromCMS.
			Log.e(TAG, "Wrong distribution server address", ex);
			lastErrorFromCMS = new BCmsError("Wrong distribution server address");
			distributionService = null;
		} catch (Exception ex) {
			Log.e(TAG, "Can't open access to CMS url", ex);
			lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
			distributionService = null;
		}

		String countryCode = "", mcc = "", mnc = "";
		// Device description sent inside params with every call: version numbers from the base
		// class, the branch, the platform name and the telephony identifiers read next.
		MobileDeviceInfo mdi = new MobileDeviceInfo();		
		mdi.setVmj(getVersionMajor());
		mdi.setVmn(getVersionMinor());
		mdi.setVpt(getVersionPatch());
		mdi.setVbr(versionBranch);
		mdi.setPi("Android");
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String id;
		// Any exception from the telephony calls, for example a SecurityException when the app
		// lacks phone-state permission, jumps to the catch below and switches login to UUID.
		try {
			id = tm.getSubscriberId();
			// Null identifiers are sent as empty strings, never as null.
			if(id == null) {
				mdi.setImsi("");
			} else {
				mdi.setImsi(id);
			}

			Log.d(TAG, "Current IMSI " + id);

			id = tm.getDeviceId();

			// Forcing loginType to UUID if no IMEI can be obtained from device
			if (id == null) {
				Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
				// overrideLoginType 0 is later copied into af by getToken, replacing the value the
				// server sends.
				overrideLoginType = 0;
				id = DeviceIdGenerator.generateDeviceID();

				if (id == null) {
					id = "";
				}
			}

			// The same value fills both IMEI and UUID: the hardware ID when present, otherwise the
			// generated ID, otherwise an empty string.
			mdi.setImei(id);
			mdi.setUuid(id);

			Log.d(TAG, "Current IMEI " + id);

			id = tm.getLine1Number();	
			if(id == null) {
				mdi.setMsisdn("");
			} else {
				mdi.setMsisdn(id);
			}
			Log.d(TAG, "Current MSISDN " + id);

		} catch (Exception ex) {
			// Forcing loginType to UUID if no IMEI can be obtained from device
			Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
			// On this path IMEI is empty and only UUID gets the generated ID; MSISDN is left unset
			// because the step that fills it was skipped.
			overrideLoginType = 0;
			mdi.setImsi("");
			mdi.setImei("");
			String uuid = DeviceIdGenerator.generateDeviceID();
			mdi.setUuid(uuid == null ? "" : uuid);

		}

		// The device model is brand and model joined by a space; the OS value is the Android
		// release string.
		mdi.setDi(Build.BRAND + " " + Build.MODEL);
		mdi.setOi(Build.VERSION.RELEASE);

		// Params are rebuilt from scratch, so any at or ct from before this init is dropped; uid
		// comes from the base-class value at this moment.
		params = new MobileDeviceRequestParams(uniqueUserIdentifier);
		// The operator string is MCC followed by MNC: "310260" gives MCC "310" and MNC "260". A
		// string shorter than three characters, such as an empty one, makes substring throw, and
		// both values fall back to "0".
		countryCode = tm.getNetworkOperator();
		if(countryCode != null){
			try {
				mcc = countryCode.substring(0, 3);
				params.setMcc(mcc);
				mnc = countryCode.substring(3);
				params.setMnc(mnc);
			} catch (Exception ex) {
				Log.e(TAG, "Error getting network operator: "
						+ countryCode);
				params.setMcc("0");
				params.setMnc("0");
			}
		} else {
			params.setMcc("0");
			params.setMnc("0");
		}


		params.setGpsn(0);
		params.setGpst(0);
		params.setMdi(mdi);

		Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
	}
		/**
		 * <p>Query context-associated available domains</p>
		 * @return AvailableDomainsResultWrapperV2 object
		 */
		@Override
		public AvailableDomainsResultWrapperV2 getAvailableDomains() {

			Log.d(TAG, "--->>> Performing getAvailableDomains() CMS API");
			// Readiness is judged by distributionService, the proxy init clears on failure, even
			// though this call goes through integrationService.
			if (distributionService == null) {
				Log.e(TAG, "cmsservice.error"
						+ " -- The distributionService proxy was not initialized");
				return null;
			}

			// Declared outside the try so the catch can attach the last failure reason seen to the
			// recorded error.
			OperationFailureReasons fr = null;

			try {

				// Uses the index-based MD5 token rather than calculateClientTokenV2. Because
				// calculateTokenIndex reads the string directly, a null at (getToken not yet run)
				// throws here and the method returns null.
				calculateClientToken(params.getAt());

				AvailableDomainsResultWrapperV2 adrw;
				String currentAt = "";

				printMobileDeviceRequestParams();
				adrw = integrationService.getAvailableDomainsV2(params);
				fr = adrw.getFailureReason();
				currentAt= adrw.getAuthorizationToken();

				// One retry only: the server's fresh token becomes params.at, ct is recomputed
				// from it, and the call repeats. A second AUTHORIZATION_REQUIRED falls through to
				// checkFailureReason and fails.
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(currentAt);
					calculateClientToken(currentAt);
					adrw =integrationService.getAvailableDomainsV2(params);
					fr = adrw.getFailureReason();
				}

				printObject(adrw);

				// Refreshes ct from the token the server returned; params.at itself changes only
				// in the retry branch above.
				calculateClientToken(currentAt);

				// Throws for any reason other than null, NONE or PASSWORD_CHANGED_NEED_ACTIVATE;
				// the catch turns that into a null result with the reason kept in
				// lastErrorFromCMS.
				checkFailureReason(fr);

				lastErrorFromCMS = null;
		
				return adrw;

			} catch (Exception ex) {

				Log.e(TAG, "Error in getAvailableDomains", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				return null;
			}
		}
		
		/**
		 * <p>First step in login process</p>
		 * @param username - username
		 * @param password - password
		 * @param customerId - company ID
		 * @return AuthenticateResultWrapper object
		 */
		@Override
		public AuthenticateResultWrapper firstAuthenticate(String username, String password, String customerId) {

			Log.d(TAG, "--->>> Performing firstAuthenticate() CMS API");
			if (distributionService == null) {
				Log.e(TAG, "cmsservice.error"
						+ " -- The distributionService proxy was not initialized");
				return null;
			}

			OperationFailureReasons fr = null;

			try {

				// Stored before the token is computed because getAuthValue reads both: a non-empty
				// password makes it hash username + password and persist that hash for later runs.
				this.username = username;
				this.password = password;
				// Does nothing while params.at is null, so getToken must have run for ct to be
				// set.
				calculateClientTokenV2();


				AuthenticateResultWrapper arw;
				String currentAt = "";

				arw = integrationService.firstAuthenticate(username, password, customerId, params);
				fr = arw.getFailureReason();
				currentAt= arw.getAuthorizationToken();

				// Same single retry as the other calls, with the credentials and customerId
				// unchanged.
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					arw =integrationService.firstAuthenticate(username, password, customerId, params);
					fr = arw.getFailureReason();
				}

				printObject(arw);

				checkFailureReason(fr);
				// The token kept is the one from the first response, which the retry also sent; ct
				// is then recomputed from it for the next call.
				params.setAt(currentAt);				
				calculateClientTokenV2();
				lastErrorFromCMS = null;
		
				return arw;

			} catch (Exception ex) {

				Log.e(TAG, "Error in firstAuthenticate", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				return null;
			}
		}
		
		/**
		 * <p>Second step in login process, using the stored encryption key</p>
		 * @param username - username
		 * @param customerId - company ID
		 * @return AuthenticateResultWrapper object
		 */
		@Override
		public AuthenticateResultWrapper secondAuthenticate(String username, String customerId) {

			Log.d(TAG, "--->>> Performing secondAuthenticate() CMS API");
			if (distributionService == null) {
				Log.e(TAG, "cmsservice.error"
						+ " -- The distributionService proxy was not initialized");
				return null;
			}

			OperationFailureReasons fr = null;

			try {
				
				this.username = username;
				// Encryption key saved by activateV2; it is null if this device was never
				// activated, and it is sent as is.
				String key = getKeyFromPreferences();

				// Loads the stored identifier into both the base class and params.uid through the
				// override below.
				setUniqueUserIdentifier(getUUIDFromPreferences());
				// Unless firstAuthenticate ran earlier in this process, password is null here, so
				// getAuthValue uses the hash stored under PREF_FA; with neither available the
				// token step throws and the method returns null.
				calculateClientTokenV2();
				
				AuthenticateResultWrapper arw = integrationService.secondAuthenticate(username, key, customerId, params);
				String currentAt = arw.getAuthorizationToken();
				fr = arw.getFailureReason();

				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					arw =integrationService.secondAuthenticate(username, key, customerId, params);
					fr = arw.getFailureReason();
				}
				fr = arw.getFailureReason();

				printObject(arw);

				checkFailureReason(fr);
				params.setAt(currentAt);				
				calculateClientTokenV2();
				lastErrorFromCMS = null;
		
				return arw;

			} catch (Exception ex) {

				Log.e(TAG, "Error in secondAuthenticate", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				return null;
			}
		}
		
		/**
		 * <p>Activate v2</p>
		 * @param username - username
		 * @param password - log-in PIN
		 * @param domain - context domain
		 * @param customerId - company ID
		 * @return ActivateResultWrapperV2 object
		 */
		@Override
		public ActivateResultWrapperV2 activateV2(String username, String password, String domain, String customerId) {

			Log.d(TAG, "--->>> Performing activateV2() CMS API");
			if (distributionService == null) {
				Log.e(TAG, "cmsservice.error"
						+ " -- The distributionService proxy was not initialized");
				return null;
			}

			OperationFailureReasons fr = null;

			try {

				calculateClientTokenV2();

				ActivateResultWrapperV2 alrw;
				String currentAt = "";

				// The server call takes domain first, then username, PIN and customerId, which
				// differs from this method's own parameter order.
				alrw = integrationService.activateV2(domain, username, password, customerId, params);
				fr = alrw.getFailureReason();
				currentAt= alrw.getAuthorizationToken();

				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					alrw =integrationService.activateV2(domain, username, password, customerId, params);
					fr = alrw.getFailureReason();
				}

				printObject(alrw);

				checkFailureReason(fr);
				params.setAt(currentAt);				
				calculateClientTokenV2();
		
				// Reached only when checkFailureReason passed, including
				// PASSWORD_CHANGED_NEED_ACTIVATE, so a failed activation leaves the stored key and
				// identifier unchanged. These values feed secondAuthenticate and the uid fallback
				// in the other calls.
				setKeyToPreferences(alrw.getEncryptionKey());
				setUUIDToPreferences(alrw.getUniqueUserIdentifier());
				
				lastErrorFromCMS = null;
		
				return alrw;

			} catch (Exception ex) {

				Log.e(TAG, "Error in activateV2", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				return null;
			}
		}
		
		/**
		 * A null reason counts as success, as do NONE and PASSWORD_CHANGED_NEED_ACTIVATE; anything
		 * else becomes a WsException carrying the reason's message, e.g. an AUTHORIZATION_REQUIRED
		 * still present after the retry.
		 */
		protected void checkFailureReason(OperationFailureReasons fr) throws WsException{
			if(fr != null && fr != OperationFailureReasons.NONE && fr!=OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
				String displayMessage=fr.getMessage();
				throw new WsException(displayMessage);
			}

		}
		
		
		/**
		 * <p>Get client language resource</p>
		 * @param baseUrl - language resource server address
		 * @param domain - context domain 
		 * @param languageCode - 2-digit language code
		 * @param platform - client platform 
		 * @param resourceVersion - client language resource version
		 * @param fullPath - Path to Android local storage
		 * @return ClientLanguageResourceResultWrapper object
		 */
		@Override
		public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode, String platform, String resourceVersion, String fullPath) {
			// baseUrl here is the parameter, not the field, so the language servlet can be on a
			// different server from the Hessian services.
			String url = baseUrl + "/ClientLanguageResourceServlet?domain=" + domain + "&languageCode=" + languageCode + "&platform=" + platform + "&version=" + resourceVersion;
			// HTTP parameters for this download only; inside this method the local name hides the
			// request params field.
			BasicHttpParams params = new BasicHttpParams();
			// Only the connection timeout is set for this request, at 10 seconds.
			int timeoutConnection = 10000;    
		    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		    ClientLanguageResourceResultWrapper clrrw = new ClientLanguageResourceResultWrapper();

		    try {
		        // HTTPS uses the default socket factory with browser-compatible hostname checking;
		        // plain HTTP is registered on port 80 and HTTPS on 443.
		        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", sf, 443));
		        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
		        HttpClient client = new DefaultHttpClient(ccm, params);
		        HttpGet get = new HttpGet(url);
		        
		        HttpResponse response = client.execute(get);
		        // The body is written to fullPath only for status 200; the version and code come
		        // from response headers and are empty strings when those headers are missing.
		        if (response.getStatusLine().getStatusCode() == RESULT_OK) {
	                HttpEntity entity = response.getEntity();
	                if (entity != null) {
	                	saveInputStream(entity.getContent(), fullPath);	
	                	clrrw.setLanguageVerion(getHttpResponseHeader(response, "X-language-version"));
	                	clrrw.setLanguageCode(getHttpResponseHeader(response, "X-language-code"));
	                }
		        }  		        
		        // The failure reason is derived from the status code of every response; only NONE
		        // and NOT_MODIFIED set the operation result to true, and other reasons are still
		        // returned in the wrapper.
		        LanguageResourceFailureReason fr = LanguageResourceFailureReason.findValue(response.getStatusLine().getStatusCode());
		        
		        if ((fr == LanguageResourceFailureReason.NONE) || (fr == LanguageResourceFailureReason.NOT_MODIFIED)) {
		        	clrrw.setOperationResult(true);
		        }
		        clrrw.setFailureReason(fr);
		        client.getConnectionManager().shutdown();
		  
		    } catch (Exception e) {
		    	// Errors, including a RuntimeException from saveInputStream, are recorded in
		    	// lastErrorFromCMS, but unlike the other calls a wrapper is still returned, with
		    	// its default fields.
		    	lastErrorFromCMS = new BCmsError(e.getMessage());
		    }
		  
			return clrrw;

		}
	
		/**
		 * Returns the value of the first header whose name matches exactly, case included, or an
		 * empty string when none does.
		 */
		private String getHttpResponseHeader(HttpResponse response, String envName) {
			String el ="";
			for (Header currentHeader : response.getAllHeaders()) {
				if (envName.equals(currentHeader.getName())) {
					el = currentHeader.getValue();
					break;
				}
			}
			return el;
		}
		
		private void saveInputStream(InputStream is, String fullPath) {
			   try
			    {
				   // If the path is missing, mkdirs creates it and all its parents as directories
				   // and delete then removes the last one, leaving only the parent directories for
				   // the file.
				   File file = new File(fullPath);
				   if (!file.exists()) {
					   file.mkdirs();
					   file.delete();
				   }
				   // Opens the file for writing, replacing any existing contents, and copies the
				   // stream in 1 KB chunks until read returns -1.
				   OutputStream output = new FileOutputStream(new File(fullPath));
				   int read = 0;
				   byte[] bytes = new byte[1024];
			 
				   while ((read = is.read(bytes)) != -1) { output.write(bytes, 0, read); }
			 
				   // The caller's stream is closed here too.
				   is.close();     
				   output.flush();
				   output.close();
				   Log.d(TAG, "file saved successfully");
			   }
			 
			   catch(IOException e)
			  {
				   e.printStackTrace();   
				   // The IOException is wrapped as an unchecked exception so that the catch in
				   // getClientLanguageResource records it.
				   throw new RuntimeException(e);
			   } 
		}
		
		/**
		 * Sets the client token in the request params, derived from the
		 * current authorization token.
		 */
		protected void calculateClientTokenV2() throws WsException{
			// ct is derived from params.at through getAuthValue. With params or at null nothing
			// changes, so ct keeps whatever value it already had.
			Log.d(TAG,"CalculateClientToken CmsManagerV6");
			if (params != null && params.getAt() != null) {
				String clientToken = getAuthValue(params.getAt());

				params.setCt(clientToken);
			
			} 



		}

		/**
		 * The key serves both as the HMAC-SHA256 key and as a prefix of the message, so the MAC
		 * covers key + value in the default charset. Any error inside the try returns null.
		 */
		public static String calculateHMACToken(String key, String value) {
			// Built outside the try, so a null key throws NullPointerException to the caller
			// instead of returning null.
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
			try {
				Mac mac = Mac.getInstance(HASH_ALGORITHM);
				mac.init(signingKey);

				byte[] ret = Base64.encode(mac.doFinal((key + value).getBytes()), Base64.DEFAULT);
				// A 32-byte MAC encodes to 44 Base64 characters plus the trailing line break that
				// Base64.DEFAULT adds; stripping \n and \r leaves the 44 characters.
				return new String(ret).replaceAll("[\\n]","").replaceAll("[\\r]","");
			} catch (Exception e) {
				Log.d("BBB", "An error has occured", e);
				return null;
			}
		}
		
		/**
		 * Returns Base64 of SHA-256 over text1 + text2. Java concatenation turns a null argument
		 * into the text "null", so at "x" with a null username hashes "xnull".
		 */
		protected static String encryptTwoStrings(String text1, String text2) {
			String msg = text1 + text2; 
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				if (msg == null) {
					md.update("".getBytes());
				} else {
					md.update(msg.getBytes());
				}
				// Same 44-character form as the HMAC above, with line breaks removed.
				byte[] ret = Base64.encode(md.digest(), Base64.DEFAULT);
				return new String(ret).replaceAll("[\\n]","").replaceAll("[\\r]","");

			} catch (NoSuchAlgorithmException e) {
				Log.d("BBB", "An error has occured", e);
				return null;
			}

		}
		
		/**
		 * fa is the SHA-256 of username + password when a password is held, and is persisted for
		 * runs without one; otherwise the stored fa is used. The result is calculateHMACToken(fa,
		 * SHA-256(at + username)), so changing username, password or at changes ct.
		 */
		public String getAuthValue(String at) {
			String fa = "";
			
	        if (password != null && !password.equals("")) {
	        	fa = encryptTwoStrings(username, password);
	        	setFaToPreferences(fa);
	        } else {
	        	fa = getFaFromPreferences();
	        }
			// If no password is held and nothing is stored, fa is null and calculateHMACToken
			// throws; the calling API method catches this and returns null.
			return calculateHMACToken(fa, encryptTwoStrings(at, username));
		}
		
		/**
		 * Returns null when activateV2 has never saved a key.
		 */
		private String getKeyFromPreferences() { 
	         SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);        
	         return settings.getString(PREF_KEY, null);            
	     } 
		
		/**
		 * commit writes synchronously, so the value is persisted before the calling API method
		 * returns.
		 */
		private void setKeyToPreferences(String key) {       
	         SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);         
	         SharedPreferences.Editor editor = settings.edit();        
	         editor.putString(PREF_KEY, key);                
	         editor.commit();
		}
		
		/**
		 * Null until activateV2 has stored an identifier.
		 */
		private String getUUIDFromPreferences() { 
	         SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);        
	         return settings.getString(PREF_UUID, null);            
	     } 
		
		private void setUUIDToPreferences(String key) {       
	         SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);         
	         SharedPreferences.Editor editor = settings.edit();        
	         editor.putString(PREF_UUID, key);                
	         editor.commit();
		}
		
		/**
		 * Null until getAuthValue has run with a password.
		 */
		private String getFaFromPreferences() { 
	         SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);        
	         return settings.getString(PREF_FA, null);            
	     } 
		
		private void setFaToPreferences(String key) {       
	         SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);         
	         SharedPreferences.Editor editor = settings.edit();        
	         editor.putString(PREF_FA, key);                
	         editor.commit();
		}
		
		/**
		 * Index-based variant used by getAvailableDomains: the characters of at are summed to pick
		 * a key from Random.KEY_LIST, then that key is hashed with the secret and at. A null at
		 * throws NullPointerException.
		 */
		protected void calculateClientToken(String at) throws WsException{
			int index = calculateTokenIndex(at);
			String key = getKeyFromIndex(index);

			String clientToken = calculateToken(key, at);

			params.setCt(clientToken);
		}
		
		/**
		 * calculateToken: calculate a token for client token and service token.
		 * 
		 * @param key - a key for encryption
		 * @param message - message for hashing
		 * 
		 * @return Base64 hash string
		 */
		protected static String calculateToken(String key, String message) {
			String hash;
			try {
				// The digest input order is key, SHARED_SECRET, message. A null message hashes
				// like an empty one, but a null key throws because only NoSuchAlgorithmException
				// is caught. The 16-byte MD5 gives 24 Base64 characters once the newline is
				// removed.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(key.getBytes());
				md.update(SHARED_SECRET.getBytes());
				if (message == null) {
					md.update("".getBytes());
				} else {
					md.update(message.getBytes());
				}
				// it gives also a \n at the end, we have to remove it
				hash =Base64.encodeToString(md.digest(), Base64.DEFAULT).replaceAll("[\\n]","");
			} catch (NoSuchAlgorithmException e) {
				hash = null;
				Log.e(TAG, e.toString());
			}
			return hash;
			
		}
		
		/**
		 * <p>
		 * Requests an authorization token from the token service and stores it
		 * in the request params.
		 * </p>
		 * 
		 * @return BTokenResultWrapper object
		 */
		@Override
		public BTokenResultWrapper getToken() {
			Log.d(TAG,"--->>> Performing getToken() CMSManagerV6 API");
			// Only tokenService is needed; this call sends no params.
			if (CmsManagerV6.tokenService==null) {
				Log.e(TAG, "ws.cmsservice.error"
						+ " -- The token service proxy was not initialized");
				return null;
			}

			BTokenResultWrapper trw = null;
			OperationFailureReasons fr = null; 

			try {
				// Any exception here, such as a network failure, is logged and treated like a null
				// response.
				trw=tokenService.getToken();
			}
			catch(Exception e) {
				Log.e(TAG,"Oops", e);
			}
			if(trw == null) {
				Log.e(TAG,"Could not perform getToken. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform getToken",null);
				return null;
			}				 

			fr = trw.getFr();
			try {
				// The token is taken from the first response; if the retry below runs, its token
				// is not read.
				String newAt = trw.getAt(); 

				// af comes from the server unless init forced overrideLoginType (0 when no IMEI
				// was available); -1 means no override.
				af=trw.getAf();

				if (this.overrideLoginType != -1) {
					af = this.overrideLoginType;
				}
				Log.e(TAG,"this.af = " + af);
				

				// getToken takes no arguments, so the retry simply repeats the request.
				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
					trw = tokenService.getToken();
					if(trw == null) {
						Log.e(TAG,"Could not perform getToken (2). Maybe there's no network connection?");
						lastErrorFromCMS = new BCmsError("Could not perform getToken",fr);
						return null;
					}				 

					fr = trw.getFr();
				}
				
				printObject(trw);

				// The new token is stored in params only after the reason passes. ct is not
				// recomputed here; the next API call derives it from this at.
				checkFailureReason(fr);			

				//Setting AT to params... 
				params.setAt(newAt);
				lastErrorFromCMS = null;

			} catch(UndeclaredThrowableException ue) {
				// Hessian proxies report checked exceptions that the interface does not declare as
				// UndeclaredThrowableException; the class name of the wrapped cause is logged.
				Log.e(TAG,ue.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = new BCmsError(ue.getMessage(),fr);
				return null;
			}

			catch (Exception ex) {
				Log.e(TAG, "Error in getToken", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			}

			return trw;
		}
		
		
		
		/**
		 * <p>Combined Login to distributionService with ui info</p>
		 * @param uiInfo - desired languages and ContentPages, or null for a plain login
		 * @return BCombinedLoginResultWrapper object
		 */
		@Override
		public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo)
		{
			
			Log.d(TAG,"--->>> Performing combinedLogin() CMSManagerV6 API" + (uiInfo == null ? "" : " with uiInfo requests"));

			if(af == 0) {
				params.getUid();
			}
			else {			
				params.getMdi().getImsi();
			}
			
			if(CmsManagerV6.distributionService==null) {
				Log.e(TAG, "ws.cmsservice.error"
						+ " -- The distribution service proxy was not initialized");
				return null;
			}

			BCombinedLoginResultWrapper clrw = null;
			OperationFailureReasons fr = null; 

			try {
				// A null, empty or "unknown" identifier is replaced by the one activateV2 stored,
				// which also updates params.uid; it stays null if the device was never activated.
				if(this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				calculateClientTokenV2();

				try {
					// The caller's uiInfo is modified in place: the language is forced to "en" and
					// the content-page list is replaced with help and about entries.
					if(uiInfo != null) {
						uiInfo.setL("en");	//shorthand version of language
						List<ContentPageDescription> contentPages = new ArrayList<ContentPageDescription>();
						ContentPageDescription cpd = new ContentPageDescription();
						cpd.setType(DistributionEnums.ContentPageType.HELP);
						cpd.setVersion(-1L);	//default behaviour - always return CPs
						contentPages.add(cpd);
						ContentPageDescription cpd2 = new ContentPageDescription();
						cpd2.setType(DistributionEnums.ContentPageType.ABOUT);
						cpd2.setVersion(-1L);	//default behaviour - always return CPs
						contentPages.add(cpd2);
						uiInfo.setCp(contentPages);
					}
				}
				catch(UndeclaredThrowableException ue) {
					Log.e(TAG,"Error in combinedLogin (uiInfo)", ue);
				}

				String currentAt = "";

				printMobileDeviceRequestParams();
				
				// Without uiInfo the plain params are sent; with it they are wrapped together with
				// the ui request and the current params.at.
				if(uiInfo == null) {	//normal call
					clrw = distributionService.combinedLogin(params);
				}
				else {					//call with uiInfo request
					MobileDeviceRequestParamsWithUiInfo mdrpWithUi = new MobileDeviceRequestParamsWithUiInfo();
					mdrpWithUi.setMdrp(params);
					mdrpWithUi.setUi(uiInfo);
					mdrpWithUi.setAt(params.getAt());

					Log.d(TAG,"Calling Distribution Service combinedLoginWithUiInfo now (1)");

					clrw = distributionService.combinedLoginWithUiInfo(mdrpWithUi);
				}

				// Only the first response is null-checked; a null from the retry below surfaces as
				// a NullPointerException at getFr and ends in the generic catch.
				if(clrw == null) {
					Log.e(TAG,"CMS error in combinedLogin");
					lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
					return null;
				}
				Log.d(TAG,"Got the clrw. Proceeding (1)");

				currentAt= clrw.getAt();
				fr = clrw.getFr();


				// Retries once with the server's token, rebuilding the wrapper so it carries the
				// new at.
				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					params.setAt(currentAt);
					calculateClientTokenV2();

					if(uiInfo == null) {		//normal call
						clrw = distributionService.combinedLogin(params);
					}
					else {						//uiInfo request
						printMobileDeviceRequestParams();
						MobileDeviceRequestParamsWithUiInfo mdrpWithUi = new MobileDeviceRequestParamsWithUiInfo();
						mdrpWithUi.setMdrp(params);
						mdrpWithUi.setUi(uiInfo);
						mdrpWithUi.setAt(params.getAt());

						Log.d(TAG,"Calling Distribution Service combinedLoginWithUiInfo now (2)");	


						clrw = distributionService.combinedLoginWithUiInfo(mdrpWithUi);
					}
				}
				Log.d(TAG,"Got the clrw. Proceeding (2)");

				fr = clrw.getFr();
				
				printObject(clrw);

				checkFailureReason(fr);
				
				// The keep-alive interval in seconds comes from kasi only when isEka is true;
				// keepAliveSecondsInterval is a base-class field.
				if(clrw.isEka()) {
					keepAliveSecondsInterval = clrw.getKasi();
				}
				else {
					keepAliveSecondsInterval = -1;	//Use default
				}	
				
				//Setting AT to params... 
				params.setAt(currentAt);
				// ct is recomputed from the stored at so the next call sends a current client
				// token.
				calculateClientTokenV2();
				lastErrorFromCMS = null;
			} catch(UndeclaredThrowableException ue) {
				Log.e(TAG,ue.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = new BCmsError(ue.getMessage(),fr);
				return null;
			}

			catch (Exception ex) {
				Log.e(TAG, "Error in combinedLogin", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			}

			return clrw;
		}
		
		
		/**
		 * print mobile device request params
		 */
		protected void printMobileDeviceRequestParams() {
			// Skipped before init, while params is still null.
			if(params == null)
				return;
			
			Log.d(TAG, params.toString());
		}
		
		/**
		 * Base64 of MD5 over at followed by the key chosen by calculateTokenIndex. Any exception,
		 * including one from a null at, yields null.
		 */
		public String getAuthValueV1(String at) {
			String hash;

			try {

				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(at.getBytes());
				md.update(getKeyFromIndex(calculateTokenIndex(at)).getBytes());
				byte[] sign = md.digest();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Base64EncoderStream base64Stream = new Base64EncoderStream(bos);

				base64Stream.write(sign, 0, sign.length);
				base64Stream.flush();

				hash = bos.toString();

			} catch (Exception e) {
				Log.e(TAG, "Cannot calculate auth digest", e);
				hash = null;
			}

			return hash;
		}
		
		/**
		 * Sums the character codes of at, then scales and reduces the sum to pick one of 50 key
		 * slots.
		 */
		public int calculateTokenIndex(String at) {
			char[] atChars = at.toCharArray();
			int i = 0;
			for (char c : atChars) {
				i += c;
			}
			// For "AB": 65 + 66 = 131, 131 * 11 = 1441, 1441 / 7 = 205, 205 % 50 = 5. The result
			// stays in 0..49 while i * 11 fits in an int, which holds for sums up to about 195
			// million.
			return i * 11 / 7 % 50;
		}
		
		private String getKeyFromIndex(int index) {
			return Random.KEY_LIST[index];
		}
		
		/**
		 * Keeps params.uid in step with the base-class value. Before init params is null, so only
		 * the base value changes, and init later builds params from it.
		 */
		@Override
		public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
			super.setUniqueUserIdentifier(uniqueUserIdentifier);

			if (params != null) {
				params.setUid(uniqueUserIdentifier);
			}

		}


		/**
		 * <p>
		 * Send a message to the distribution server to indicate this client is
		 * alive. The message consists of the mobile device request parameters.
		 * </p>
		 * 
		 * @return KeepAliveResultWrapper object
		 */
		@Override
		public KeepAliveResultWrapper keepAlive() {
			Log.d(TAG,"--->>> Performing keepAlive() CMS API");
			if (CmsManagerV6.distributionService==null) {
				Log.e(TAG, "ws.cmsservice.error"
						+ " -- The distribution service proxy was not initialized");
				return null;
			}

			KeepAliveResultWrapper karw = null;
			OperationFailureReasons fr = null; 

			try {
				if(this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				calculateClientTokenV2();

				// Goes through the distribution proxy with the full params, so the server receives
				// at, ct, uid and device info.
				karw = distributionService.keepAlive(params);
				fr = karw.getFr();
				String currentAt = karw.getAt();

				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					
					karw = distributionService.keepAlive(params);
					fr = karw.getFr();
				}
				
				printObject(karw);
				checkFailureReason(fr);
				
				//Setting AT to params... 
				params.setAt(currentAt);
				// The first response's token has become params.at, and ct is recomputed from it
				// for the next keep-alive.
				calculateClientTokenV2();
				lastErrorFromCMS = null;
			} catch (Exception ex) {
				Log.e(TAG, "Error in keepAlive", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			} 	 


			return karw; 
		}
		
		@Override
		public BCmsError getLastErrorFromCMS() {
			// Null after the most recent call succeeded; otherwise the error from the most recent
			// failure, or the initial placeholder if no call has run yet.
			return lastErrorFromCMS;
		}
		
		 /**
		 * <p>Perform uninstall service for this device</p>
		 * @return UninstallServiceResultWrapper object
		 */
		@Override
		public UninstallServiceResultWrapper uninstallServiceForDevice()
		{
			Log.d(TAG,"--->>> Performing uninstallServiceForDevice() CMS API");

			// Uses a REST endpoint rather than a Hessian proxy, so there is no proxy check;
			// performHttpPost and getJsonObject come from the base class.
			String url = baseUrl + INTEGRATION_ENDPOINT + "uninstallServiceForDevice";

			UninstallServiceResultWrapper susr = null;
			OperationFailureReasons fr = null; 

			try {
				if(this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				
				calculateClientTokenV2();
				// Network and parse errors are swallowed here, so a missing wrapper is reported
				// the same way below.
				try {
					JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
					susr = new UninstallServiceResultWrapper(jo);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				if(susr == null) {
					Log.e(TAG,"Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform uninstallServiceForDevice");
					return null;
				}				 

				fr = susr.getFailureReason();

				String currentAt= susr.getAuthorizationToken();

				// Same single retry as the Hessian calls, posting to the same URL with the
				// refreshed at and ct.
				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					try {
						JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
						susr = new UninstallServiceResultWrapper(jo);
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}

					if(susr == null) {
						Log.e(TAG,"Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
						lastErrorFromCMS = new BCmsError("Could not perform uninstallServiceForDevice");
						return null;
					}				 

					fr = susr.getFailureReason();
				}

				printObject(susr);

				checkFailureReason(fr);

				//Setting AT to params... 
				params.setAt(currentAt);
				calculateClientTokenV2();
				lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in uninstallServiceForDevice", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			}

			return susr;
		}
		
		 /**
		 * <p>Deactivate service</p>
		 * @param customerId - company ID
		 * @return DeactivateServiceResultWrapper object
		 */
		@Override
		public DeactivateServiceResultWrapper deactivateService(String customerId)
		{
			Log.d(TAG,"--->>> Performing deactivateService() CMS API");

			String url = baseUrl + INTEGRATION_ENDPOINT + "deactivateService";
			// customerId is appended as given, as a query parameter after a slash.
			url = url + "/?customerId=" + customerId;
			
			DeactivateServiceResultWrapper dsrw = null;
			OperationFailureReasons fr = null; 

			try {
				if(this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				
				calculateClientTokenV2();
				try {
					JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
					dsrw = new DeactivateServiceResultWrapper(jo);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				if(dsrw == null) {
					Log.e(TAG,"Could not perform deactivateService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform deactivateService");
					return null;
				}				 

				fr = dsrw.getFailureReason();

				String currentAt= dsrw.getAuthorizationToken();

				// Single retry with the server's token, as in uninstallServiceForDevice.
				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					try {
						JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
						dsrw = new DeactivateServiceResultWrapper(jo);
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}

					if(dsrw == null) {
						Log.e(TAG,"Could not perform deactivateService. Maybe there's no network connection?");
						lastErrorFromCMS = new BCmsError("Could not perform deactivateService");
						return null;
					}				 

					fr = dsrw.getFailureReason();
				}

				printObject(dsrw);

				checkFailureReason(fr);

				//Setting AT to params... 
				params.setAt(currentAt);
				calculateClientTokenV2();
				lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in deactivateService", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			}

			return dsrw;
		}
		
		 /**
		 * <p>Reactivates service</p>
		 * @param customerId - company ID
		 * @return ReactivateServiceResultWrapper object
		 */
		@Override
		public ReactivateServiceResultWrapper reactivateService(String customerId)
		{
			Log.d(TAG,"--->>> Performing reactivateService() CMS API");

			String url = baseUrl + INTEGRATION_ENDPOINT + "reactivateService";
			// customerId is appended as given, as a query parameter after a slash.
			url = url + "/?customerId=" + customerId;
			
			ReactivateServiceResultWrapper rsrw = null;
			OperationFailureReasons fr = null; 

			try {
				if(this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				
				calculateClientTokenV2();
				try {
					JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
					rsrw = new ReactivateServiceResultWrapper(jo);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				if(rsrw == null) {
					Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform reactivateService");
					return null;
				}				 

				fr = rsrw.getFailureReason();

				String currentAt= rsrw.getAuthorizationToken();

				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					try {
						JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
						rsrw = new ReactivateServiceResultWrapper(jo);
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}

					if(rsrw == null) {
						Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
						lastErrorFromCMS = new BCmsError("Could not perform reactivateService");
						return null;
					}				 

					fr = rsrw.getFailureReason();
				}

				printObject(rsrw);

				checkFailureReason(fr);

				//Setting AT to params... 
				params.setAt(currentAt);
				calculateClientTokenV2();
				lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in reactivateService", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			}

			return rsrw;
		}
		
		 /**
		 * <p>Reset service</p>
		 * @param customerId - company ID
		 * @return ReactivateServiceResultWrapper object
		 */
		@Override
		public ReactivateServiceResultWrapper resetService(String customerId)
		{
			Log.d(TAG,"--->>> Performing resetService() CMS API");

			// Same flow and result type as reactivateService, against the resetService endpoint.
			String url = baseUrl + INTEGRATION_ENDPOINT + "resetService";
			url = url + "/?customerId=" + customerId;
			
			ReactivateServiceResultWrapper rsrw = null;
			OperationFailureReasons fr = null; 

			try {
				if(this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				
				calculateClientTokenV2();
				try {
					JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
					rsrw = new ReactivateServiceResultWrapper(jo);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				if(rsrw == null) {
					Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform resetService");
					return null;
				}				 

				fr = rsrw.getFailureReason();

				String currentAt= rsrw.getAuthorizationToken();

				if( fr == OperationFailureReasons.AUTHORIZATION_REQUIRED ) {
					params.setAt(currentAt);
					calculateClientTokenV2();
					try {
						JSONObject jo = getJsonObject(performHttpPost(params, url, shortTimeout));
						rsrw = new ReactivateServiceResultWrapper(jo);
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}

					if(rsrw == null) {
						Log.e(TAG,"Could not perform resetService. Maybe there's no network connection?");
						lastErrorFromCMS = new BCmsError("Could not perform resetService");
						return null;
					}				 

					fr = rsrw.getFailureReason();
				}

				printObject(rsrw);

				checkFailureReason(fr);

				//Setting AT to params... 
				params.setAt(currentAt);
				calculateClientTokenV2();
				lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in resetService", ex);
				lastErrorFromCMS = new BCmsError(ex.getMessage(),fr);
				return null;
			}

			return rsrw;
		}

		/**
		 * Returns null without contacting the server, so callers must handle null.
		 */
		@Override
		public BTriggerCallbackResultWrapper triggerCallback(String destinationPhoneNumber) {
			//Unsupported in this version
			return null;
		}

		@Override
		public BSmsResultWrapper sendSms(String destinationPhoneNumber, String smsCode) {
			//Unsupported in this version
			return null;
		}

		/**
		 * Always returns null; no query is sent.
		 */
		@Override
		public BApplicationUsersQueryResultWrapper queryApplicationUsers(String searchQuery, List<BNativeAddressBookEntry> addressBookEntries, boolean fullMatchSuffice) {
			return null;
		}

		/**
		 * Returns null without contacting the server.
		 */
		@Override
		public BaseSRW signup(String email) {
			//Unsupported in this version
			return null;
		}
		
		
}
