/*
 * Singleton REST client for a content-management service: it issues token, login, keep-alive,
 * user-query, logout, push-token and static-registrar calls. Each call follows the same pattern.
 * It fills in a missing unique user identifier and computes a client token. It then sets the
 * request body and endpoint on inherited shared state, sends the request and wraps the last JSON
 * object received. On AUTHORIZATION_REQUIRED it updates the token and sends once more. Success
 * clears lastErrorFromCMS; a caught exception stores a BCmsError there and the method returns
 * null. init must run first so the base URL and context are set.
 */
package com.oblezo.ws.manager.v5;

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
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Request, response and token state (endpoint, body, last JSON object, params, af, loginMethod)
 * lives in V5Base and is shared by every call on the one instance, so calls are not independent of
 * each other.
 */
public class CmsManagerV5 extends V5Base {

	/**
	 * Every distribution call sets this endpoint itself before its request, because getToken
	 * switches the shared endpoint to TOKEN_ENDPOINT.
	 */
	private static final String DISTRIBUTION_ENDPOINT = "rest/DistributionClientRESTServiceV5";
	private static final String TOKEN_ENDPOINT = "rest/DistributionClientTokenRESTServiceV5";
	
	/**
	 * The single CmsManagerV5 instance.
	 */
	private static CmsRestIntegrationInterfaceV7 instance;

	private static final String TAG = "CmsApiRestv5";
	
	/**
	 * Only logged by the constructor.
	 */
	private static final String VERSION = "1.0.1";
	
	/**
	 * Starts as a placeholder error with message "?", so getLastErrorFromCMS returns a non-null
	 * value before any call has run. A successful call sets it to null.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

	/**
	 * Static, so an init with a positive timeout changes the request timeout, in milliseconds, for
	 * every later call. The default is 15000 ms.
	 */
	private static int shortTimeout = 15000;
	
	/**
	 * Private so that instances come only from getInstance. setInstance can still install any
	 * other implementation.
	 */
	private CmsManagerV5() {
		Log.i(TAG, "CMS Version: " + VERSION);
	}

	/**
	 * Returns the singleton instance, creating it on first use.
	 * 
	 * @return CmsManagerV5 instance.
	 */
	public synchronized static CmsRestIntegrationInterfaceV7 getInstance() {
		// Creates the instance only while the field is null. After setInstance has put in another
		// object, that object is what this returns.
		if (instance == null) {
			instance = new CmsManagerV5();
		}
		return instance;
	}

	@Override
	public void init(String baseUrl, String applicationName, Context context,
			String initialParams) {
		// Chains down to the full init with no certificate list.
		this.init(baseUrl, applicationName, context, initialParams, null);
	}

	@Override
	public void init(String baseUrl, String applicationName, Context context,
			String initialParams, List<String> certificateList) {
		// Defaults to useNativeTrustManager false.
		this.init(baseUrl, applicationName, context, initialParams, certificateList, false);
	}

	@Override
	public void init(String baseUrl, String applicationName, Context context,
			String initialParams, List<String> certificateList,
			boolean useNativeTrustManager) {
		// A timeout of -1 leaves shortTimeout unchanged.
		this.init(baseUrl, applicationName, context, initialParams, certificateList, useNativeTrustManager, -1);
	}

	@Override
	public void init(String baseUrl, String applicationName, Context context,
			String initialParams, List<String> certificateList,
			boolean useNativeTrustManager, int timeoutSeconds) {
		// Only context and baseUrl are checked. The other arguments pass on as given, null
		// included.
		if (context == null) {
			throw new IllegalArgumentException(
					"Invalid null context argument passed to init");
		}

		if (baseUrl == null) {
			throw new IllegalArgumentException(
					"Invalid null CMS url argument passed to init");
		}

		setBaseUrl(baseUrl);
		setContext(context);
		setUseNativeTrustManager(useNativeTrustManager);
		setCertificateList(certificateList);
		// Seconds are converted to milliseconds. For example, 30 gives shortTimeout 30000, while 0
		// or -1 keeps the current value.
		if (timeoutSeconds > 0) {
			Log.d(TAG, "update connection timeout to: " + timeoutSeconds);
			shortTimeout = timeoutSeconds * 1000;
		}
		
		// Runs last, after the URL, context and trust settings are in place.
		initParams(initialParams);
	}

	@Override
	public BTokenResultWrapper getToken() {
		Log.d(TAG, "--->>> Performing getToken() CMS API");
		
		BTokenResultWrapper getTokenResult = null;
		try {
			
			// Token requests go to their own endpoint. Later distribution calls set
			// DISTRIBUTION_ENDPOINT back.
			setEndPoint(TOKEN_ENDPOINT);
			
			requestGet(shortTimeout, getUrl()
					.field("getToken"));
			JSONObject data = getLastJsonObject();
			getTokenResult = new BTokenResultWrapper(data);
		} catch (Exception e) {
			Log.e(TAG, "Oops: ", e);
		}

		// Reached when the request or the wrapper construction threw. The error is recorded with
		// no failure reason because none was read.
		if (getTokenResult == null) {
			Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
			lastErrorFromCMS = new BCmsError("Could not perform getToken", null);
			return null;
		}
		
		OperationFailureReasons reason = getTokenResult.getFr();

		try {
			// The token saved at the end is this one, read from the first response before any
			// retry.
			final String authorizationToken = getTokenResult.getAt();
			// af is inherited shared state, so it changes what later calls such as combinedLogin
			// see.
			af = getTokenResult.getAf();
			
			// A value other than -1 wins over the server's value. For example, overrideLoginType 1
			// gives af 1 whatever getAf returned.
			if (overrideLoginType != -1) {
				af = overrideLoginType;
			}

			Log.e(TAG, "this.af = " + af);

			if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
				
				try {
					// Sends the same request again and rebuilds the wrapper. If that retry fails,
					// the recorded error carries the first reason.
					repeatRequest();
					JSONObject data = getLastJsonObject();
					getTokenResult = new BTokenResultWrapper(data);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
					getTokenResult = null;
				}
				
				if (getTokenResult == null) {
					Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform getToken", reason);
					return null;
				}
				reason = getTokenResult.getFr();
				
			}
			
			printObject(getTokenResult);
			// Any exception thrown here is caught below. The current reason is then stored in
			// lastErrorFromCMS and null is returned.
			checkFailureReason(reason);

			setAuthorizationToken(authorizationToken);

			lastErrorFromCMS = null;
			
			return getTokenResult;

		} catch (UndeclaredThrowableException e) {
			Log.e(TAG, e.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Error in getToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}

	}

	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(
			String clientDeploymentName, String domainName, String languageCode, String appName, String valueForAppVersion, String fileUrl)  {
		ClientLanguageResourceResultWrapper brw;
		try {
			// A null domain falls back to the inherited getDomain().
			if(domainName == null){
				domainName = getDomain();
			}

			// The match ignores case, so "iw" or "IW" is sent as "he". Other codes, and null, pass
			// through unchanged.
			if(languageCode != null && languageCode.equalsIgnoreCase("iw")) languageCode = "he";

			setFilePath(fileUrl);
			// Built from the base URL rather than getUrl(), so it does not depend on the shared
			// endpoint. It uses a fixed 10000 ms timeout instead of shortTimeout.
			requestGet(10000, this.getBaseUrl()
					.field("ClientLanguageResourceServlet").value("domain", domainName).value("languageCode", languageCode)
					.value("platform", appName).value("version", valueForAppVersion));

			brw = new ClientLanguageResourceResultWrapper();
			// Both header values are copied before clearResponseHeaders discards the stored
			// headers.
			brw.setLanguageVerion(getResponseHeaderValue("X-language-version"));
			brw.setLanguageCode(getResponseHeaderValue("X-language-code"));
			
			clearResponseHeaders();

			LanguageResourceFailureReason fr;
			// The result is derived from the HTTP response code, not from a JSON body.
			fr = LanguageResourceFailureReason.findValue(getResponseCode());

			// NONE and NOT_MODIFIED both count as success. Any other reason leaves the operation
			// result at its default, and the reason is set either way.
			if (fr == LanguageResourceFailureReason.NONE || fr == LanguageResourceFailureReason.NOT_MODIFIED) {
				brw.setOperationResult(true);
			}

			brw.setFailureReason(fr);

			return brw;

		} catch (Throwable t) {
			// Catches Throwable, not just Exception. Unlike the other calls, it does not touch
			// lastErrorFromCMS.
			Log.e(TAG, "ERROR", t);
			return null;
		}
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		// Passes a fresh non-null BUiInfo, so the no-argument form always takes the
		// combinedLoginWithUiInfo path.
		return this.combinedLogin(new BUiInfo());
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {

		Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV7 API" + (uiInfo == null ? "" : " with uiInfo requests"));
		
		if (af == 0) {
			String token = getParams().getUid();
		} else {
			String token = getParams().getMdi().getImsi();
		}
		OperationFailureReasons reason = null; 

		try {

			// A null, empty or "unknown" identifier is replaced with the UUID kept in preferences
			// before the client token is computed.
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			calculateClientToken();
			// Whatever the caller set is overwritten: setL("en") is called, and the page list is
			// replaced with two ContentPageDescription entries, HELP and ABOUT, each with version
			// -1.
			if(uiInfo != null){
				try{
				uiInfo.setL("en");
				List<ContentPageDescription> pages = new ArrayList<ContentPageDescription>();
					ContentPageDescription cp = new ContentPageDescription();
					cp.setType(DistributionEnums.ContentPageType.HELP);
					cp.setVersion(-1L);
				pages.add(cp);
					cp = new ContentPageDescription();
					cp.setType(DistributionEnums.ContentPageType.ABOUT);
					cp.setVersion(-1L);
				pages.add(cp);
				uiInfo.setCp(pages);
		
				}catch (UndeclaredThrowableException e) {
					Log.e(TAG, "Error in combinedLogin (uiInfo)", e);
				}
			}
			printMobileDeviceRequestParams();

			setEndPoint(DISTRIBUTION_ENDPOINT);
			
			BCombinedLoginResultWrapper clrw = null;
			// A null uiInfo posts the plain params body to combinedLogin. Otherwise the params,
			// uiInfo and the params' current getAt() value are wrapped together and posted to
			// combinedLoginWithUiInfo.
			if(uiInfo == null){
				setParamsBody();
			
				requestPost(shortTimeout, getUrl()
						.field("combinedLogin"));
				
				JSONObject loginData = getLastJsonObject();
				clrw = new BCombinedLoginResultWrapper(loginData);
			}
			else{
				MobileDeviceRequestParamsWithUiInfo c = new MobileDeviceRequestParamsWithUiInfo();
				c.setMdrp(getParams());
				c.setUi(uiInfo);
				c.setAt(getParams().getAt());
				
				Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo JSON" + c.toJsonString());
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo" + c.toString());
				
				setBody(c);

				requestPost(shortTimeout, getUrl()
						.field("combinedLoginWithUiInfo"));
				JSONObject loginData = getLastJsonObject();
				clrw = new BCombinedLoginResultWrapper(loginData);
			}

			if (clrw == null) {
				Log.e(TAG, "CMS error in combinedLogin");
				
				lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
				
				return null;
			}
			
			Log.d(TAG, "Got the clrw. Proceeding (1)");

			final String authorizationToken = clrw.getAt();
			reason = clrw.getFr();

			// The returned token is applied and the client token recomputed before the single
			// retry, so the second request carries them.
			if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				setAuthorizationToken(authorizationToken);
				
				calculateClientToken();
				
				// The plain path can replay the request after refreshing the params body. The
				// uiInfo path rebuilds its wrapper instead, so the copied getAt() value is read
				// after setAuthorizationToken, and posts it anew.
				if (uiInfo == null) {
					setParamsBody();
					
					repeatRequest();
					
					JSONObject loginData = getLastJsonObject();
					clrw = new BCombinedLoginResultWrapper(loginData);
				} else{
					printMobileDeviceRequestParams();
					MobileDeviceRequestParamsWithUiInfo c = new MobileDeviceRequestParamsWithUiInfo();
					c.setMdrp(getParams());
					c.setUi(uiInfo);
					c.setAt(getParams().getAt());
					Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
					setBody(c);
					
					requestPost(shortTimeout, getUrl()
						.field("combinedLoginWithUiInfo"));
					JSONObject loginData = getLastJsonObject();
					clrw = new BCombinedLoginResultWrapper(loginData);
				}
			}
			Log.d(TAG, "Got the clrw. Proceeding (2)");
			// The reason comes from the retried response when a retry happened, otherwise from the
			// first response.
			reason = clrw.getFr();
			printObject(clrw);
			checkFailureReason(reason);

			// The token stored is the one from the first response. The client token is
			// recalculated after it so later calls use both.
			setAuthorizationToken(authorizationToken);

			calculateClientToken();

			lastErrorFromCMS = null;
			
			return clrw;

		} catch (UndeclaredThrowableException e) {
			Log.e(TAG, e.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Error in combinedLogin", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	}

	@Override
	public BKeepAliveResultWrapper keepAlive() {
		Log.d(TAG, "--->>> Performing keepAlive() CMS API");

		BKeepAliveResultWrapper kar = null;
		OperationFailureReasons reason = null;

		try {
  
			// Same identifier fallback as combinedLogin: null, "" or "unknown" triggers the
			// preferences UUID.
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			calculateClientToken();

			setParamsBody();
			
			setEndPoint(DISTRIBUTION_ENDPOINT);
			
			requestPost(shortTimeout, getUrl().field("keepAlive"));

			JSONObject keepAliveData = getLastJsonObject();

			kar = new BKeepAliveResultWrapper(keepAliveData);

			reason = kar.getFr();
			String authorizationToken = kar.getAt();

			// handleParams receives the new token before the request is replayed once.
			if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				handleParams(authorizationToken);
				
				repeatRequest();
				
				keepAliveData = getLastJsonObject();

				kar = new BKeepAliveResultWrapper(keepAliveData);

				reason = kar.getFr();
			}
			
			// Unlike getToken and logout, the reason is not passed to checkFailureReason here. A
			// response carrying a failure reason is still returned, and lastErrorFromCMS is
			// cleared.
			printObject(kar);
			setAuthorizationToken(authorizationToken);
			calculateClientToken();
			lastErrorFromCMS = null;
			return kar;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	
	}

	@Override
	public int getLoginMethod() {
		return loginMethod;
	}

	@Override
	public BCmsError getLastErrorFromCMS() {
		return lastErrorFromCMS;
	}
	
	public static void setInstance(CmsRestIntegrationInterfaceV7 inst) {
		instance = inst;
	}

	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String filterString,
			List<BNativeAddressBookEntry> addressBookEntries,
			boolean readTelephoneData) {
		Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");
		
		BApplicationUsersQueryResultWrapper auqrw = null;
		OperationFailureReasons reason = null;

		try {
  
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			// The request token here comes from calculateClientTokenOld with the params' current
			// getAt() value. The success path further down uses calculateClientToken instead.
			calculateClientTokenOld(getParams().getAt());

			// The query request is built once and reused for the retry. Only the outer params
			// object is rebuilt.
			BApplicationUsersQueryRequest auqr = new BApplicationUsersQueryRequest(
					filterString, addressBookEntries);
			BQueryApplicationUsersRequestParams cpqup = new BQueryApplicationUsersRequestParams(
					getParams(), auqr, readTelephoneData);

			printObject(cpqup);
			setBody(cpqup);
			
			setEndPoint(DISTRIBUTION_ENDPOINT);
			
			requestPost(shortTimeout, getUrl().field("queryApplicationUsers"));

			JSONObject responseData = getLastJsonObject();

			auqrw = new BApplicationUsersQueryResultWrapper(responseData);

			reason = auqrw.getFailureReason();

			String authorizationToken = auqrw.getAuthorizationToken();
			
			if(reason == OperationFailureReasons.AUTHORIZATION_REQUIRED){
				
				setAuthorizationToken(authorizationToken);
				
				calculateClientTokenOld(getParams().getAt());
				
				// Rebuilt after setAuthorizationToken and the token recalculation, so the replayed
				// body reflects the updated params.
				BQueryApplicationUsersRequestParams cpqup2 = new BQueryApplicationUsersRequestParams(getParams(), auqr, readTelephoneData);

				setBody(cpqup2);
				
				repeatRequest();
				
				JSONObject responseData2 = getLastJsonObject();

				auqrw = new BApplicationUsersQueryResultWrapper(responseData2);

				reason = auqrw.getFailureReason();
			}

			printObject(auqrw);
			
			// As in the other calls, the first response's token is stored whether or not a retry
			// happened.
			setAuthorizationToken(authorizationToken);
			calculateClientToken();

			lastErrorFromCMS = null;
			return auqrw;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	}

	@Override
	public AuthenticateResultWrapper firstAuthenticate(
			String nctStatusUpdateNotificationServiceUrl,
			String accesscode, String id) {
		return null;
	}

	@Override
	public AuthenticateResultWrapper secondAuthenticate(String token,
			String password) {
		return null;
	}

	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {
		return null;
	}

	@Override
	public BaseSRW signup(String accessCode) {
		return null;
	}

	@Override
	public ActivateResultWrapperV2 activateV2(String phone, String accesscode, String id, String displayName) {
		return null;
	}

	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {
		return null;
	}

	@Override
	public ReactivateServiceResultWrapper reactivateService(String clientName) {
		return null;
	}
	@Override
	public ReactivateServiceResultWrapper resetService(String clientName) {
		return null;
	}

	@Override
	public DeactivateServiceResultWrapper deactivateService(String clientName) {
		return null;
	}

	@Override
	public void setUseBase64Headers(boolean useBase64Headers) {
	}

	@Override
	public CallInfoResultWrapper getCallInfo(Context ctx, String callType, String deviceOverride) {
		return null;
	}

	@Override
	public BSmsResultWrapper sendSms(String to, String text) {
		return null;
	}

	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String phone) {
		return null;
	}

	@Override
	public LogoutResultWrapper logout() {
		
		Log.d(TAG, "--->>> Performing logout() CMS API");
		
		LogoutResultWrapper lrw = null;
		OperationFailureReasons reason = null;

		try {
  
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			// The inner try below catches only request and parsing failures and leaves lrw null.
			// With no wrapper to read, the outer catch records the error with reason still null
			// and returns null.
			calculateClientToken();

			try {
				setParamsBody();
				
				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("logout"));

				JSONObject data = getLastJsonObject();

				lrw = new LogoutResultWrapper(data);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
				lrw = null;
			}
			
			reason = lrw.getFailureReason();

			String authorizationToken = lrw.getAuthorizationToken();
			
			// A retry failure is only logged. The first response's wrapper is then kept and its
			// reason re-read.
			if(reason == OperationFailureReasons.AUTHORIZATION_REQUIRED){

				handleParams(authorizationToken);
				
				try {
					repeatRequest();
					
					JSONObject data = getLastJsonObject();

					lrw = new LogoutResultWrapper(data);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				reason = lrw.getFailureReason();
			
			}

			printObject(lrw);
			
			// An exception from here goes to the outer catch with the current reason recorded.
			checkFailureReason(reason);
			
			setAuthorizationToken(authorizationToken);
			
			calculateClientToken();
			
			lastErrorFromCMS = null;
			
			return lrw;
		
		} catch (Exception e) {
			Log.e(TAG, "Error in logout", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	}

	@Override
	public UpdatePushTokenResultWrapper updatePushToken(String token,
			String pushTokenName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		
		UpdatePushTokenResultWrapper uptrw = null;
		OperationFailureReasons reason = null;

		try {
  
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			calculateClientToken();

			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				// The push token and app name travel as URL values, while the params go in the
				// body.
				requestPost(shortTimeout, getUrl().field("updatePushToken").value("pushToken", token).value("appName", pushTokenName));

				JSONObject responseData = getLastJsonObject();

				uptrw = new UpdatePushTokenResultWrapper(responseData);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
				uptrw = null;
			}
			
			reason = uptrw.getFailureReason();

			String authorizationToken = uptrw.getAuthorizationToken();
			
			if(reason == OperationFailureReasons.AUTHORIZATION_REQUIRED){

				handleParams(authorizationToken);
				
				try {
					repeatRequest();
					
					JSONObject responseData = getLastJsonObject();

					uptrw = new UpdatePushTokenResultWrapper(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				reason = uptrw.getFailureReason();
			
			}

			printObject(uptrw);
			
			checkFailureReason(reason);
			
			setAuthorizationToken(authorizationToken);
			
			calculateClientToken();
			
			lastErrorFromCMS = null;
			
			return uptrw;
		
		} catch (Exception e) {
			Log.e(TAG, "Error in updatePushToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	}

	/**
	 * Same call pattern as updatePushToken. The user name is sent as a header added before the
	 * body is set, and the domain as a URL value.
	 */
	@Override
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String domainName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		
		StaticRegistrarResultWrapper srr = null;
		OperationFailureReasons reason = null;

		try {
  
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			calculateClientToken();
			
			// Added before the request is built. The retry replays the same request.
			addHeader("userName", userName);

			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("addUserToStaticRegistrar").value("domainName", domainName));

				JSONObject responseData = getLastJsonObject();

				srr = new StaticRegistrarResultWrapper(responseData);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
				srr = null;
			}
			
			reason = srr.getFailureReason();

			String authorizationToken = srr.getAuthorizationToken();
			
			if(reason == OperationFailureReasons.AUTHORIZATION_REQUIRED){

				handleParams(authorizationToken);
				
				try {
					repeatRequest();
					
					JSONObject responseData = getLastJsonObject();

					srr = new StaticRegistrarResultWrapper(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				reason = srr.getFailureReason();
			
			}

			printObject(srr);
			
			checkFailureReason(reason);
			
			setAuthorizationToken(authorizationToken);
			
			calculateClientToken();
			
			lastErrorFromCMS = null;
			
			return srr;
		
		} catch (Exception e) {
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	}

	/**
	 * Mirrors addUserToStaticRegistrar, but posts to deleteUserFromStaticRegistrar.
	 */
	@Override
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String domainName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		
		StaticRegistrarResultWrapper srr = null;
		OperationFailureReasons reason = null;

		try {
  
			if ((getUniqueUserIdentifier() == null)
					|| (getUniqueUserIdentifier().equals(""))
					|| (getUniqueUserIdentifier().equals("unknown"))) {

				setUniqueUserIdentifier(getUUIDFromPreferences());
			}

			calculateClientToken();
			
			// The user name goes as a header, as in the add call.
			addHeader("userName", userName);

			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				
				requestPost(shortTimeout, getUrl().field("deleteUserFromStaticRegistrar").value("domainName", domainName));

				JSONObject responseData = getLastJsonObject();

				srr = new StaticRegistrarResultWrapper(responseData);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
				srr = null;
			}
			
			reason = srr.getFailureReason();

			String authorizationToken = srr.getAuthorizationToken();
			
			if(reason == OperationFailureReasons.AUTHORIZATION_REQUIRED){

				handleParams(authorizationToken);
				
				try {
					repeatRequest();
					
					JSONObject responseData = getLastJsonObject();

					srr = new StaticRegistrarResultWrapper(responseData);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				reason = srr.getFailureReason();
			
			}

			printObject(srr);
			
			// A failure reason raised here ends in the catch below, which records it and returns
			// null instead of the wrapper.
			checkFailureReason(reason);
			
			setAuthorizationToken(authorizationToken);
			
			calculateClientToken();
			
			lastErrorFromCMS = null;
			
			return srr;
		
		} catch (Exception e) {
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
			return null;
		}
	}

}
