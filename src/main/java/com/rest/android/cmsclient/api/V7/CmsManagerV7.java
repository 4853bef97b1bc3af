/*
 * Client for a content-management server's REST API: a lazily created singleton sends each
 * operation as a GET or POST to one of three service paths and turns the JSON reply into a typed
 * result wrapper. Request state lives in the inherited base (headers, body, endpoint, client
 * token, last JSON object), so methods prepare headers and the client token, then set the body and
 * endpoint, and only then send. Apart from getClientLanguageResource, each server call checks the
 * reply for AUTHORIZATION_REQUIRED and retries once. On any failure it stores a BCmsError in
 * lastErrorFromCMS and returns null, while success clears that field. init stores the base URL,
 * context, trust settings and timeout used by later calls.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BQueryApplicationUsersRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSendSmsRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Because getInstance hands out one object, the inherited request state, lastErrorFromCMS and the
 * static shortTimeout are shared by every caller of getInstance.
 */
public class CmsManagerV7 extends V7Base {

	/**
	 * Log tag for every message written by this class.
	 */
	private static final String TAG = "CmsApiRestv7";
	/**
	 * Written to the info log once, when the singleton is constructed.
	 */
	private static final String VERSION = "1.0.1";

	/**
	 * Service path chosen with setEndPoint before a request; only getToken uses this one.
	 */
	private static final String TOKEN_ENDPOINT = "rest/DistributionClientTokenRESTServiceV7";
	/**
	 * Path for the authentication, activation, combined login, keepAlive, user query, SMS, logout,
	 * push-token, registrar and call-info operations.
	 */
	private static final String DISTRIBUTION_ENDPOINT = "rest/DistributionClientRESTServiceV7";
	/**
	 * Path for the uninstall, deactivate, reactivate, reset and available-domains operations.
	 */
	private static final String INTEGRATION_ENDPOINT = "rest/IntegrationClientRESTServiceV2";

	/**
	 * Timeout in milliseconds passed to every requestPost and requestGet here except
	 * getClientLanguageResource, which uses 10000. Being static, a value set by init outlives that
	 * call and stays until another init passes a positive timeout.
	 */
	private static int shortTimeout = 15000; // ms
	
	/**
	 * Lazily filled by getInstance; setInstance can put any implementation of the interface here,
	 * which getInstance then returns instead of creating one.
	 */
	private static CmsRestIntegrationInterfaceV7 instance;

	// constructor
	private CmsManagerV7() {
		super();
		Log.i(TAG, "CMS Version: " + VERSION);
	}

	// get the single instance of the CmsManager
	public static synchronized CmsRestIntegrationInterfaceV7 getInstance() {
		// The object is created on the first call only; the method is synchronized, so two threads
		// calling at once cannot both see null and build two instances.
		if (instance == null) {
			instance = new CmsManagerV7();
		}

		return instance;
	}

	// initialize the CMS calls manager
	@Override
	public void init(String CMSurl, String CMSname, Context context, String params) {
		// The shorter init overloads fill in defaults and end in the seven-argument form: no
		// certificate list, useNativeTrustManager false, and timeout -1, which leaves shortTimeout
		// unchanged.
		init(CMSurl, CMSname, context, params, null);
	}

	@Override
	public void init(String CMSurl, String CMSname, Context context, String params, List<String> certList) {
		init(CMSurl, CMSname, context, params, certList, false);
	}

	@Override
	public void init(String CMSurl, String CMSname, Context context, String params, List<String> certList, boolean useNativeTrustManager) {
		init(CMSurl, CMSname, context, params, certList, useNativeTrustManager, -1);

	}

	@Override
	public void init(String baseURL, String CMSname, Context context, String params, List<String> certList, boolean useNativeTrustManager, int timeout) {
		// Both checks run before anything is stored, so a null context or URL throws
		// IllegalArgumentException and leaves the earlier configuration untouched; the context is
		// tested first, so when both are null the message names the context.
		if (context == null) {
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}

		if (baseURL == null) {
			throw new IllegalArgumentException("Invalid null CMS url argument passed to init");
		}

		setBaseUrl(baseURL);
		setContext(context);
		setUseNativeTrustManager(useNativeTrustManager);
		setCertificateList(certList);

		// get the configured integration timeout for short requests
		if (timeout > 0) {
			// The argument is in seconds: a timeout of 20 gives 20000 ms. Zero or a negative value
			// such as -1 keeps the current value, which is 15000 unless an earlier init changed
			// it.
			shortTimeout = timeout * 1000; // to ms
		}
		Log.d(TAG, "connection timeout to: " + shortTimeout);
		
		// process the parameters string
		initParams(params);
	}

	// Submit new token request
	@Override
	public BTokenResultWrapper getToken() {
		// Fetches a token with a GET on the token path and assigns af, which combinedLogin
		// branches on. The returned token is saved with setAuthorizationToken only when the reply
		// passes checkFailureReason.
		Log.d(TAG, "--->>> Performing getToken() CMS API");
		BTokenResultWrapper tokw = null;
		try {
			setEndPoint(TOKEN_ENDPOINT);
			
			// Any exception from sending or parsing is caught here and turned into a null result,
			// so a network failure is reported through lastErrorFromCMS rather than thrown.
			requestGet(shortTimeout, getUrl().field("getToken"));
			JSONObject jsonObject = getLastJsonObject();
			tokw = new BTokenResultWrapper(jsonObject);
			
		} catch (Exception e) {
			Log.e(TAG, "Oops: ", e);
			tokw = null;
		}

		if (tokw == null) {
			Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
			lastErrorFromCMS = new BCmsError("Could not perform getToken");
			return null;
		}

		// fr is read before the inner try so the catch blocks below can attach it to the BCmsError
		// they build.
		OperationFailureReasons fr = tokw.getFr();
		try {
			String token = tokw.getAt();

			af = tokw.getAf();
			// An overrideLoginType other than -1 replaces the server value; with -1 the value from
			// getAf() is kept.
			if (overrideLoginType != -1) {
				af = overrideLoginType;
			}
			Log.e(TAG, "this.af = " + af);

			// handle the case of Auth Required 
			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// Unlike the other operations, this retry calls repeatRequest without first
				// applying the returned token, and the token stored afterwards is still the one
				// read from the first reply.
				Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
				
				try{
					repeatRequest();
					JSONObject jsonObject = getLastJsonObject();
					tokw = new BTokenResultWrapper(jsonObject);
					
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
					tokw = null;
				}

				if (tokw == null) {
					Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
					return null;
				}
				fr = tokw.getFr();
			}

			printObject(tokw);

			// If checkFailureReason throws, the catch blocks below record the error with fr and
			// return null, so the token is stored and lastErrorFromCMS cleared only for a reply
			// that passes.
			checkFailureReason(fr);

			this.setAuthorizationToken(token);
			lastErrorFromCMS = null;
		}catch(UndeclaredThrowableException e){
			Log.e(TAG, e.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}catch (Exception e) {
			Log.e(TAG, "Error in getToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
		return tokw;
	}

	@Override
	public AuthenticateResultWrapper firstAuthenticate(String userName, String password, String vanityDomain) {
		// Logs in with a user name and password against vanityDomain. The credentials go into
		// request headers, the stored credentials and call-info params are refreshed, and the
		// client token is computed before the body is built.
		Log.d(TAG, "--->>> Performing firstAuthenticate() CMS API");
		AuthenticateResultWrapper arw = null;

		JSONObject jsonObject = null;
		OperationFailureReasons fr = null;
		// With useBase64Headers set, encodeHeaders supplies both credentials; otherwise they are
		// sent as plain userName and password headers.
		try {
			// update input params
			if(useBase64Headers) {
				encodeHeaders(userName, password);
			} else {
				addHeader("userName", userName);
				addHeader("password", password);
			}
			// Credentials, call-info params and then the client token are set up here, all before
			// setParamsBody builds the body below.
			setCradentials(userName, password);
			syncCallInfoRequestParams();
			calculateClientTokenV2();

			try {
				setParamsBody();
				
				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				// POSTs the firstAuthenticateV2 operation with the domain attached as the named
				// value domainName, waiting at most shortTimeout ms.
				requestPost(shortTimeout, getUrl().field("firstAuthenticateV2").value("domainName", vanityDomain));
				jsonObject = getLastJsonObject();
				arw = new AuthenticateResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			// arw stays null only when the inner try caught an exception, so this branch records a
			// generic message instead of the exception text used by the outer catch.
			if (arw == null) {
				Log.e(TAG, "Could not perform firstAuthenticate. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform firstAuthenticate");
				return null;
			}

			fr = arw.getFailureReason();
			String token = arw.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// handleParams receives the token from the first reply before the single retry; if
				// the retry reply still carries a failure, checkFailureReason below decides the
				// outcome.
				handleParams(token);

				try {
					
					repeatRequest();

					jsonObject = getLastJsonObject();
					arw = new AuthenticateResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arw == null) {
					Log.e(TAG, "Could not perform firstAuthenticate. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform firstAuthenticate");
					return null;
				}
				fr = arw.getFailureReason();
			}

			printObject(arw);
			checkFailureReason(fr);
			// The token comes from the first reply even when a retry happened;
			// calculateClientTokenV2 then runs again after the token is stored.
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in firstAuthenticate", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return arw;
	}

	@Override
	public AuthenticateResultWrapper secondAuthenticate(String userName, String vanityDomain) {
		// Logs in without a password, using the authKey from preferences and the user identifier
		// read back from preferences; otherwise it follows the same send, retry and check flow as
		// firstAuthenticate.
		Log.d(TAG, "--->>> Performing secondAuthenticate() CMS API");
		AuthenticateResultWrapper arw = null;
		String authKey = getKeyFromPreferences();

		// update input params
		// set the headers in the form of userName and base64encoded User name
		if(useBase64Headers) {
			encodeUsername(userName);
		} else {
			addHeader("userName", userName);
		}
		this.setUsername(userName);
		this.setUniqueUserIdentifier(getUUIDFromPreferences());
		syncCallInfoRequestParams();

		// A failure here is not logged and does not stop the request; the call still goes out with
		// whatever client token the base holds.
		try {
			calculateClientTokenV2();
		}catch (Exception e){
			// ignored, the call is attempted anyway
		}
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;
		String token;
		try {

			// The authKey header is added inside the outer try, after the client token step, so an
			// exception from addHeader is recorded in lastErrorFromCMS.
			addHeader("authKey", authKey);
			try {
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("secondAuthenticateV2").value("domainName", vanityDomain));
				jsonObject = getLastJsonObject();
				arw = new AuthenticateResultWrapper(jsonObject);

			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (arw == null) {
				Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform secondAuthenticate");
				return null;
			}

			token = arw.getAuthorizationToken();
			fr = arw.getFailureReason();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					arw = new AuthenticateResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arw == null) {
					Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform secondAuthenticate");
					return null;
				}

			}

			// fr is re-read here on both paths, so it reflects the retry reply when one was made
			// and the first reply otherwise.
			fr = arw.getFailureReason();
			printObject(arw);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in secondAuthenticate", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return arw;
	}

	// send activate request
	@Override
	public ActivateResultWrapperV2 activateV2(String userName, String password, String vanityDomain, String id) {
		// Activates the account for a customer id. The credentials go in headers, and the
		// activateV2 POST carries the domain and the customer id. On success the returned
		// encryption key and user identifier are written to preferences.
		Log.d(TAG, "--->>> Performing activateV2() CMS API");
		ActivateResultWrapperV2 arw = null;
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;
		try {
			// Here the client token is computed before the credential headers are set, the reverse
			// of firstAuthenticate's order.
			calculateClientTokenV2();

			// set the headers in the form of userName and base64encoded
			// password
			if(useBase64Headers) {

				encodeHeaders(userName, password);
				
			} else {
				addHeader("userName", userName);
				addHeader("password", password);
			}

			try {
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("activateV2").value("domainName", vanityDomain).value("customerId", id));
				jsonObject = getLastJsonObject();
				arw = new ActivateResultWrapperV2(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (arw == null) {
				Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform secondAuthenticate");
				return null;
			}

			fr = arw.getFailureReason();
			// Read from the first reply and kept across the retry; this is the value later stored
			// with setAuthorizationToken.
			String token = arw.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					arw = new ActivateResultWrapperV2(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arw == null) {
					Log.e(TAG, "Could not perform activateV2. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform activateV2");
					return null;
				}
				fr = arw.getFailureReason();
			}

			printObject(arw);
			// Only when checkFailureReason returns normally are the token, the key and the
			// identifier stored; a thrown failure skips all of them through the catch.
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			// save the encryption key and the UUID
			setKeyToPreferences(arw.getEncryptionKey());
			setUUIDToPreferences(arw.getUniqueUserIdentifier());

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in activateV2", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return arw;
	}

	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {

		// Asks the integration service to uninstall the service for this device, using the usual
		// sequence: identifier fallback, client token, params body, single retry and failure
		// check.
		Log.d(TAG, "--->>> Performing uninstallServiceForDevice() CMS API");

		UninstallServiceResultWrapper ur = null;
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;

		// The identifier is reloaded from preferences when it is null, empty or exactly "unknown";
		// the null test comes first, so the equals calls never run on null. This happens before
		// calculateClientTokenV2 and setParamsBody.
		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			try {
				setParamsBody();

				// Each operation sets its own path just before sending, since the operations here
				// use different paths.
				setEndPoint(INTEGRATION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("uninstallServiceForDevice"));
				jsonObject = getLastJsonObject();
				ur = new UninstallServiceResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (ur == null) {
				Log.e(TAG, "Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform uninstallServiceForDevice");
				return null;
			}

			fr = ur.getFailureReason();
			String token = ur.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// handleParams applies the token from the first reply before repeatRequest; the
				// body set above is not rebuilt for the retry.
				handleParams(token);
				try {
					repeatRequest();
					
					jsonObject = getLastJsonObject();
					ur = new UninstallServiceResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (ur == null) {
					Log.e(TAG, "Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform uninstallServiceForDevice");
					return null;
				}
				fr = ur.getFailureReason();
			}

			printObject(ur);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in uninstallServiceForDevice", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return ur;
	}

	@Override
	public DeactivateServiceResultWrapper deactivateService(String id) {

		// Deactivates the service for the given customer id on the integration path; same flow as
		// uninstallServiceForDevice, with the id sent as the customerId value.
		Log.d(TAG, "--->>> Performing deactivateService() CMS API");

		DeactivateServiceResultWrapper dr = null;
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;

		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			try {
				setParamsBody();

				setEndPoint(INTEGRATION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("deactivateService").value("customerId", id));
				jsonObject = getLastJsonObject();
				dr = new DeactivateServiceResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (dr == null) {
				Log.e(TAG, "Could not perform deactivateService. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform deactivateService");
				return null;
			}

			fr = dr.getFailureReason();
			String token = dr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					
					jsonObject = getLastJsonObject();
					dr = new DeactivateServiceResultWrapper(jsonObject);
					
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (dr == null) {
					Log.e(TAG, "Could not perform deactivateService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform deactivateService");
					return null;
				}
				fr = dr.getFailureReason();
			}

			printObject(dr);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in deactivateService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return dr;
	}

	// reactivate service - when it is deactivated
	@Override
	public ReactivateServiceResultWrapper reactivateService(String id) {

		// Reactivates a deactivated service for the customer id, following the same flow as
		// deactivateService but on the reactivateService operation.
		Log.d(TAG, "--->>> Performing reactivateService() CMS API");

		ReactivateServiceResultWrapper rr = null;
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;

		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			try {
				setParamsBody();

				setEndPoint(INTEGRATION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("reactivateService").value("customerId", id));
				jsonObject = getLastJsonObject();
				rr = new ReactivateServiceResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (rr == null) {
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform reactivateService");
				return null;
			}

			fr = rr.getFailureReason();
			String token = rr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					rr = new ReactivateServiceResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (rr == null) {
					Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform reactivateService");
					return null;
				}
				fr = rr.getFailureReason();
			}

			printObject(rr);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in reactivateService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return rr;
	}

	// reset service
	@Override
	public ReactivateServiceResultWrapper resetService(String id) {

		// Sends the resetService operation but parses the reply with
		// ReactivateServiceResultWrapper, so callers get the same result type as from
		// reactivateService.
		Log.d(TAG, "--->>> Performing resetService() CMS API");

		ReactivateServiceResultWrapper rr = null;
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;

		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			try {
				setParamsBody();

				setEndPoint(INTEGRATION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("resetService").value("customerId", id));
				jsonObject = getLastJsonObject();
				rr = new ReactivateServiceResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (rr == null) {
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform reactivateService");
				return null;
			}

			fr = rr.getFailureReason();
			String token = rr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					rr = new ReactivateServiceResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (rr == null) {
					Log.e(TAG, "Could not perform resetService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform resetService");
					return null;
				}
				fr = rr.getFailureReason();
			}

			printObject(rr);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in resetService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return rr;
	}

	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {
		// Lists available domains without the identifier fallback. It uses calculateClientToken
		// rather than the V2 form and never calls setAuthorizationToken; it passes the returned
		// token to calculateClientToken instead.
		Log.d(TAG, "--->>> Performing getAvailableDomains() CMS API");
		AvailableDomainsResultWrapperV2 adr = null;

		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;
		try {
			// calculate client token
			this.calculateClientToken();

			// we want to be sure we print out the correct current mobile device
			// request params
			printMobileDeviceRequestParams();
			try {
				setParamsBody();

				setEndPoint(INTEGRATION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("getAvailableDomainsV2"));
				jsonObject = getLastJsonObject();
				adr = new AvailableDomainsResultWrapperV2(jsonObject);
				
			} catch (Throwable e) {
				// Catching Throwable here also turns Errors from the request into a null result
				// reported below.
				Log.e(TAG, "Oops: ", e);
			}

			if (adr == null) {
				Log.e(TAG, "Could not perform getAvailableDomains. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform getAvailableDomains");
				return null;
			}

			fr = adr.getFailureReason();
			String token = adr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// Unlike most retries here, the token feeds calculateClientToken, and
				// setParamsBody runs again before repeatRequest, so the body is rebuilt after the
				// client token is recalculated.
				this.calculateClientToken(token);
				try {
					setParamsBody();
					repeatRequest();
					jsonObject = getLastJsonObject();
					adr = new AvailableDomainsResultWrapperV2(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (adr == null) {
					Log.e(TAG, "Could not perform getAvailableDomains. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform getAvailableDomains");
					return null;
				}

				fr = adr.getFailureReason();
			}
			printObject(adr);
			// The client token is recalculated from the returned token before checkFailureReason,
			// so this happens even when that check throws.
			this.calculateClientToken(token);
			checkFailureReason(fr);

			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in getAvailableDomains", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return adr;
	}

	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String url, String domain, String language, String platform,
			String version, String filepath) {

		// Fetches a language resource with a GET on the base URL, with no service path and a fixed
		// 10000 ms timeout, after handing filepath to setFilePath. The result is built from two
		// response headers and the response code rather than from a JSON body.
		try {

			if (domain == null) {
				domain = getDomain();
			}

			// "iw" is matched case-insensitively and replaced with "he", so "IW" is sent as
			// languageCode he; a null language skips the test and is passed through as is.
			if (language != null && language.equalsIgnoreCase("iw")) {
				language = "he";
			}
			
			setFilePath(filepath);
			// Both header names are registered before the request; their values are read with
			// getResponseHeaderValue once it completes.
			addResponseHeader("X-language-version");
			addResponseHeader("X-language-code");
			
			requestGet(10000, getBaseUrl().field("ClientLanguageResourceServlet").value("domain",domain)
					.value("languageCode",language).value("platform",platform).value("version",version));

			// handle result
			ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();

			result.setLanguageVerion(getResponseHeaderValue("X-language-version"));
			result.setLanguageCode(getResponseHeaderValue("X-language-code"));
			
			// The registered header names are cleared once their values have been copied into the
			// result.
			clearResponseHeaders();
			
			// The response code is mapped through LanguageResourceFailureReason.findValue; only
			// NONE and NOT_MODIFIED set operationResult to true, and the mapped reason is stored
			// either way.
			LanguageResourceFailureReason reason = LanguageResourceFailureReason.findValue(getResponseCode());
			if(reason == LanguageResourceFailureReason.NONE || reason == LanguageResourceFailureReason.NOT_MODIFIED){
				result.setOperationResult(true);
			}
			
			result.setFailureReason(reason);
			return result;

		} catch (Throwable e) {
			// Any Throwable ends in a null return; unlike the other operations, this path leaves
			// lastErrorFromCMS as it was.
			Log.e(TAG, "ERROR", e);
		}
		return null;
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		// Passes a fresh BUiInfo rather than null, so the no-argument form always takes the
		// combinedLoginWithUiInfo branch.
		return combinedLogin(new BUiInfo());
	}

	// Combined login call
	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {

		// Performs the combined login. With a non-null uiInfo the request also asks for the HELP
		// and ABOUT content pages and is sent as combinedLoginWithUiInfo; a null uiInfo sends the
		// plain combinedLogin body.
		Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV7 API" + (uiInfo == null ? "" : " with uiInfo requests"));
		// Branches on af, which is assigned in getToken: 0 reads getParams().getUid(), and any
		// other value goes through getParams().getMdi().getImsi().
		if (af == 0)
			getParams().getUid();
		// if we are using mobile device info
		else
			getParams().getMdi().getImsi();

		BCombinedLoginResultWrapper clrw = null;

		OperationFailureReasons fr = null;

		JSONObject jsonObject = null;
		try {
			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// The V2 client token is computed after the identifier fallback above and before
			// uiInfo is filled.
			calculateClientTokenV2();

			if (uiInfo != null) {
				try {
					// The language is set to "en" whatever the caller put into uiInfo.
					uiInfo.setL("en");
					// request the help and about content pages from the server
					List<ContentPageDescription> cpdl = new ArrayList<ContentPageDescription>();

					// The list replaces any content pages already set on uiInfo; it holds exactly
					// two entries, HELP then ABOUT, each with version -1L.
					ContentPageDescription cpd = new ContentPageDescription();
					cpd.setType(DistributionEnums.ContentPageType.HELP);
					cpd.setVersion(-1L);

					cpdl.add(cpd);

					cpd = new ContentPageDescription();
					cpd.setType(DistributionEnums.ContentPageType.ABOUT);
					cpd.setVersion(-1L);

					cpdl.add(cpd);

					uiInfo.setCp(cpdl);
					

				}catch(UndeclaredThrowableException e){
					// Only UndeclaredThrowableException is caught while filling uiInfo, and after
					// it the login goes on with whatever uiInfo holds.
					Log.e(TAG, "Error in combinedLogin (uiInfo)",e);
				}
			}
			// we want to be sure we print out the correct current mobile device
			// request params
			printMobileDeviceRequestParams();

			setEndPoint(DISTRIBUTION_ENDPOINT);

			// setup new combinedLogin call
			if (uiInfo == null) {

				// Without uiInfo, the standard params body goes to combinedLogin. There is no
				// inner try here, so a request exception reaches the outer catch and its message
				// becomes the recorded error.
				setParamsBody();
				
				requestPost(shortTimeout, getUrl().field("combinedLogin"));
				jsonObject = getLastJsonObject();
				clrw = new BCombinedLoginResultWrapper(jsonObject);
				
			} else {
				// The ui-info body bundles the current params, uiInfo and the value of
				// getParams().getAt(); it is built after calculateClientTokenV2 above, so it
				// carries the params as they stand after that call.
				MobileDeviceRequestParamsWithUiInfo pwu = new MobileDeviceRequestParamsWithUiInfo();
				pwu.setMdrp(getParams());
				pwu.setUi(uiInfo);
				pwu.setAt(getParams().getAt());

				Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo JSON" + pwu.toJsonString());
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo" + pwu.toString());

				setBody(pwu);

				requestPost(shortTimeout, getUrl().field("combinedLoginWithUiInfo"));
				jsonObject = getLastJsonObject();
				clrw = new BCombinedLoginResultWrapper(jsonObject);
			}
			if (clrw == null) {
				Log.e(TAG, "CMS error in combinedLogin");
				lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
				return null;
			}

			Log.d(TAG, "Got the clrw. Proceeding (1)");
			// Token and fr come from the first reply; the token is kept for the final
			// setAuthorizationToken even when a retry happens.
			String token = clrw.getAt();
			fr = clrw.getFr();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				// then update and calculate client token
				this.setAuthorizationToken(token);
				calculateClientTokenV2();
				// The retry stores the token and recomputes the client token directly instead of
				// calling handleParams. Without uiInfo the body is rebuilt and the request
				// repeated; with uiInfo a new wrapper is built from the updated params and a fresh
				// POST is sent instead of repeatRequest.
				if (uiInfo == null) {
					setParamsBody();

					repeatRequest();
					jsonObject = getLastJsonObject();
					clrw = new BCombinedLoginResultWrapper(jsonObject);
				} else {
					// we want to be sure we print out the correct current
					// mobile device request params
					printMobileDeviceRequestParams();

					MobileDeviceRequestParamsWithUiInfo pwu = new MobileDeviceRequestParamsWithUiInfo();
					pwu.setMdrp(getParams());
					pwu.setUi(uiInfo);
					pwu.setAt(getParams().getAt());

					Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
					setBody(pwu);

					requestPost(shortTimeout, getUrl().field("combinedLoginWithUiInfo"));
					jsonObject = getLastJsonObject();
					clrw = new BCombinedLoginResultWrapper(jsonObject);
				}
			}

			Log.d(TAG, "Got the clrw. Proceeding (2)");
			// fr is re-read on both paths so checkFailureReason sees the retry reply when there
			// was one.
			fr = clrw.getFr();
			printObject(clrw);
			checkFailureReason(fr);

			// after login - set new authorization token and calculate the
			// re-calculated client token
			this.setAuthorizationToken(token);
			calculateClientTokenV2();

			lastErrorFromCMS = null;
		} catch(UndeclaredThrowableException e){
			// Listed before the Exception clause, which would otherwise make it unreachable; only
			// the wrapped throwable's class name is logged.
			Log.e(TAG, e.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Error in combinedLogin", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return clrw;
	}

	/**
	 * handler function for keepAliveCall result parsing...
	 */
	@Override
	public BKeepAliveResultWrapper keepAlive() {

		// setup new keepAlive call
		Log.d(TAG, "--->>> Performing keepAlive() CMS API");

		// The stored key chooses the operation. With no key, plain keepAlive is sent; with a key,
		// the key goes in a passwordDecryptKey header and keepAliveV2 is sent.
		String key = getKeyFromPreferences();
		String endPoint;
		if (key == null) {
			// if we have no key, then do not send password decryption key
			endPoint = "keepAlive";
		} else {
			// password decryption key
			this.addHeader("passwordDecryptKey", key);

			endPoint = "keepAliveV2";
		}

		JSONObject jsonObject = null;
		BKeepAliveResultWrapper kaw = null;

		OperationFailureReasons fr = null;
		try {
			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			// No inner try here: a request or parsing exception goes straight to the outer catch,
			// which records its message with fr still null.
			setParamsBody();			

			setEndPoint(DISTRIBUTION_ENDPOINT);
			requestPost(shortTimeout, getUrl().field(endPoint));
			
			jsonObject = getLastJsonObject();
			kaw = new BKeepAliveResultWrapper(jsonObject);
			
			fr = kaw.getFr();

			String token = kaw.getAt();

			// Check if token session expired
			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// then update and calculate client token
				handleParams(token);
				
				repeatRequest();
				jsonObject = getLastJsonObject();
				kaw = new BKeepAliveResultWrapper(jsonObject);
				
				fr = kaw.getFr();
			}

			// keepAlive does not call checkFailureReason, so a reply carrying any fr still leads
			// to storing the first reply's token, recomputing the client token, clearing
			// lastErrorFromCMS and returning the wrapper.
			printObject(kaw);
			this.setAuthorizationToken(token);

			// calculate new client token
			calculateClientTokenV2();

			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return kaw;
	}

	@Override
	public String getUniqueUserIdentifier() {
		// Returns the field as it stands; the operations here refill it from preferences when it
		// is null, empty or "unknown", but this getter does not.
		return uniqueUserIdentifier;
	}

	@Override
	public int getLoginMethod() {
		return loginMethod;
	}

	/**
	 * Starts as a BCmsError with message "?" rather than null, so before any operation
	 * getLastErrorFromCMS returns that object; a successful operation sets it to null and a failed
	 * one replaces it.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

	@Override
	public BCmsError getLastErrorFromCMS() {
		return lastErrorFromCMS;
	}

	/**
	 * Replaces the shared instance with any implementation of the interface, including one that is
	 * not a CmsManagerV7.
	 */
	public static void setInstance(CmsRestIntegrationInterfaceV7 mock) {
		CmsManagerV7.instance = mock;
	}

	/**
	 * Copies the stream into filePath in 1024-byte chunks and closes both streams; an IOException
	 * is printed and swallowed, so the caller gets no sign of failure.
	 */
	protected void saveInputStream(InputStream f, String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				// When the file is missing, mkdirs creates the whole path as directories, and
				// delete then removes the last, empty one, leaving only the parents for the
				// FileOutputStream below. For a/b/c.txt, the directories a and a/b are kept and
				// a/b/c.txt is removed.
				File dir = new File(filePath);
				dir.mkdirs();
				file.delete();
			}
			@SuppressWarnings("resource")
			OutputStream out = new FileOutputStream(new File(filePath));
			int read = 0;
			byte[] bytes = new byte[1024];

			// read returns -1 at the end of the stream; only the bytes actually read in each pass
			// are written, so a last chunk of 300 bytes writes 300 rather than 1024.
			while ((read = f.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			f.close();
			out.flush();
			out.close();

			Log.d(TAG, "file saved successfully");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String query, List<BNativeAddressBookEntry> includeList, boolean excludeMyself) {
		
		// Looks up application users matching query and includeList. It uses
		// calculateClientTokenOld with the current getParams().getAt() and a dedicated
		// request-params body instead of setParamsBody.
		Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");

		BApplicationUsersQueryResultWrapper auqrw = null;
		JSONObject jsonObject = null;
		
		OperationFailureReasons fr = null;
		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenOld(getParams().getAt());
			
			BApplicationUsersQueryRequest bAppQueryRequest = new BApplicationUsersQueryRequest(query, includeList);
			
			// The params object is wrapped into the request body here; on retry a new wrapper is
			// built, so it carries the params after the token update.
			BQueryApplicationUsersRequestParams apqParams = new BQueryApplicationUsersRequestParams(getParams(), bAppQueryRequest, excludeMyself);
			
			printObject(apqParams);
			
			setBody(apqParams);
			
			setEndPoint(DISTRIBUTION_ENDPOINT);
			
			requestPost(shortTimeout, getUrl().field("queryApplicationUsers"));
			jsonObject = getLastJsonObject();
			auqrw = new BApplicationUsersQueryResultWrapper(jsonObject);
			
			
			
			fr = auqrw.getFailureReason();
			String token = auqrw.getAuthorizationToken();
			
			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// then update and calculate client token
				this.setAuthorizationToken(token);
				// The retry stores the token and recomputes with the Old form, then resets the
				// body before repeatRequest.
				calculateClientTokenOld(getParams().getAt());

				setBody(new BQueryApplicationUsersRequestParams(getParams(), bAppQueryRequest, excludeMyself));
				
				repeatRequest();
				
				jsonObject = getLastJsonObject();
				auqrw = new BApplicationUsersQueryResultWrapper(jsonObject);
				
				fr = auqrw.getFailureReason();
			}
			
			// There is no checkFailureReason call here, so any fr in the reply still leads to
			// storing the token and returning the wrapper.
			printObject(auqrw);

			// after the query - set new authorization token and calculate the re-calculated client token
			this.setAuthorizationToken(token);
			// After the query the client token is recomputed with calculateClientTokenV2, not with
			// the Old form used for the request.
			calculateClientTokenV2();

			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return auqrw;
	}

	@Override
	public BSmsResultWrapper sendSms(String to, String message) {
		// Sends an SMS through the server. The body is a BSendSmsRequest holding the current
		// params, the message text and the recipient, and the client token uses
		// calculateClientTokenV3.
		Log.d(TAG, "--->>> Performing sendSms() CMS API");
		BSmsResultWrapper sms = null;

		OperationFailureReasons fr = null;

		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV3(getParams().getAt());

			BSendSmsRequest smsRequest = new BSendSmsRequest();
			
			smsRequest.setRequestParameters(getParams());
			smsRequest.setMessage(message);
			smsRequest.setTo(to);
			
			// setup sendSms() call
			
			try{
				setBody(smsRequest);

				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("sendSms"));
				JSONObject jsonObject = getLastJsonObject();
				sms = new BSmsResultWrapper(jsonObject);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
				sms = null;
			}
			
			if (sms == null) {
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform reactivateService");
				return null;
			}
			
			fr = sms.getFr();
			String token = sms.getAt();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// then update and calculate client token
				this.setAuthorizationToken(token);
				calculateClientTokenV3(getParams().getAt());
				
				// The same smsRequest gets the params again after the token update and is then
				// reset as the body before the request is repeated.
				smsRequest.setRequestParameters(getParams());
				
				try {
					setBody(smsRequest);

					repeatRequest();
					JSONObject jsonObject = getLastJsonObject();
					sms = new BSmsResultWrapper(jsonObject);
				
				}catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				
				if (sms == null) {
					Log.e(TAG, "Could not perform resetService. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform resetService");
					return null;
				}

				fr = sms.getFr();
			}
			printObject(sms);
			checkFailureReason(fr);

			this.setAuthorizationToken(token);
			// Once the reply passes checkFailureReason, the token is stored and the client token
			// is recomputed with V2; the V3 form is used only around the send itself.
			calculateClientTokenV2();

			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in sendSms", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
		
		return sms;
	}

	@Override
	public int getKeepAliveSecondsInterval() {
		// Always returns -1, whatever the state of the client.
		return -1;
	}


	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String number) {
		// Sends no request and always returns null, leaving lastErrorFromCMS unchanged.
		return null;
	}

	@Override
	public LogoutResultWrapper logout() {
		// Logs the session out on the distribution path using the usual sequence: identifier
		// fallback, V2 client token, params body, single retry through handleParams, then
		// checkFailureReason and token storage.
		Log.d(TAG, "--->>> Performing logout() CMS API");
		LogoutResultWrapper lrw = null;

		JSONObject jsonObject = null;

		OperationFailureReasons fr = null;
		
		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			try {
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("logout"));
				jsonObject = getLastJsonObject();
				lrw = new LogoutResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			fr = lrw.getFailureReason();
			String token = lrw.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					lrw = new LogoutResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				fr = lrw.getFailureReason();
			}

			printObject(lrw);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in logout", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return lrw;
	}

	@Override
	public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String packageName) {
		// Registers a push token for an app package. Both travel as the named values pushToken and
		// appName on the updatePushToken operation, alongside the standard params body.
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		UpdatePushTokenResultWrapper utr = null;

		JSONObject jsonObject = null;
		
		OperationFailureReasons fr = null; // check this for authorization required
		
		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();

			try {
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("updatePushToken").value("pushToken", pushToken).value("appName", packageName));
				
				jsonObject = getLastJsonObject();
				utr = new UpdatePushTokenResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			fr = utr.getFailureReason();
			
			String token = utr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					utr = new UpdatePushTokenResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				fr = utr.getFailureReason();
			}

			printObject(utr);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();

			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in updatePushToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return utr;
	}

	@Override
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String subdomain) {
		// Adds userName to the static registrar for subdomain. The user name header is set after
		// the client token is computed and before the body, and the subdomain goes as domainName.
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		
		StaticRegistrarResultWrapper srr = null;
		
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;
		
		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();
			if(useBase64Headers) {
				encodeUsername(userName);
			} else {
				addHeader("userName", userName);
			}
			
			try {
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("addUserToStaticRegistrar").value("domainName", subdomain));
				
				jsonObject = getLastJsonObject();
				srr = new StaticRegistrarResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			fr = srr.getFailureReason();
			String token = srr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					srr = new StaticRegistrarResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				fr = srr.getFailureReason();
			}

			printObject(srr);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();
			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return srr;
	}
	
	@Override
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String subdomain) {
		// Counterpart of addUserToStaticRegistrar that sends deleteUserFromStaticRegistrar, with
		// the same headers, body, retry and result type.
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		
		StaticRegistrarResultWrapper srr = null;
		
		OperationFailureReasons fr = null;
		JSONObject jsonObject = null;
		
		try {

			// get UUID from the shared preferences
			if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
				this.setUniqueUserIdentifier(getUUIDFromPreferences());
			}
			// then calculate client token
			calculateClientTokenV2();
			
			if(useBase64Headers) {
				encodeUsername(userName);
			} else {
				addHeader("userName", userName);
			}
			
			try {
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("deleteUserFromStaticRegistrar").value("domainName", subdomain));
				
				jsonObject = getLastJsonObject();
				srr = new StaticRegistrarResultWrapper(jsonObject);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			fr = srr.getFailureReason();
			String token = srr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					srr = new StaticRegistrarResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				fr = srr.getFailureReason();
			}

			printObject(srr);
			checkFailureReason(fr);
			this.setAuthorizationToken(token);

			calculateClientTokenV2();
			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return srr;
	}
	


	@Override
	public CallInfoResultWrapper getCallInfo(Context context, String id, String appName) {
		// Fetches call information for id. appName is sent as the userName header, and the token
		// in the reply is used only for the retry, never stored.
		Log.d(TAG, "--->>> Performing getCallInfo() CMS API");
		// The context passed in replaces the one stored by init, for this call and later ones.
		setContext(context);
		CallInfoResultWrapper cr = null;

		JSONObject jsonObject = null;
		
		OperationFailureReasons fr = null;
		try {
			// update auth fields on params
			syncCallInfoRequestParams();

			// then calculate client token
			calculateClientTokenV2();

			// we want to be sure we print out the correct current mobile device
			// request params
			printMobileDeviceRequestParams();
			
			if(useBase64Headers) {
				encodeUsername(appName);
			} else {
				addHeader("userName", appName);
			}

			// setup new getCallInfo call
			try {
				// we set the uid here to make sure we have a valid value
				if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
					// Here the identifier fallback runs after calculateClientTokenV2, just before
					// the body is built, whereas the other operations run it before the client
					// token.
					this.setUniqueUserIdentifier(getUUIDFromPreferences());
				}
				setParamsBody();

				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				// id is passed as the value named token on the getCallInfo operation.
				requestPost(shortTimeout, getUrl().field("getCallInfo").value("token", id));
				
				jsonObject = getLastJsonObject();
				cr = new CallInfoResultWrapper(jsonObject);
				
			} catch (Throwable e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (cr == null) {
				Log.e(TAG, "Could not perform getCallInfo. Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform getCallInfo");
				return null;
			}

			fr = cr.getFailureReason();
			String token = cr.getAuthorizationToken();

			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(token);
				try {
					repeatRequest();
					jsonObject = getLastJsonObject();
					cr = new CallInfoResultWrapper(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (cr == null) {
					Log.e(TAG, "Could not perform getCallInfo. Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform getCallInfo");
					return null;
				}
				fr = cr.getFailureReason();
			}

			// Unlike the other operations, neither setAuthorizationToken nor
			// calculateClientTokenV2 follows a successful check here.
			printObject(cr);

			checkFailureReason(fr);

			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in getCallInfo", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}

		return cr;
	}

	/**
	 * Sends no request and always returns null, without touching lastErrorFromCMS.
	 */
	@Override
	public BaseSRW signup(String input) {
		// DUMMY
		return null;
	}
}
