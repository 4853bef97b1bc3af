/*
 * Wraps the V8 CMS REST calls behind a lazily built singleton. The base URL, context, headers,
 * body and authorization token inherited from V7Base are shared by every call. Most public methods
 * first refresh the client token, through prepare or calculateClientTokenV2, and set any headers.
 * They then give an operation name, an endpoint, an optional body and a Reader/Outcome pair to
 * post, which sends the request, repeats it once after AUTHORIZATION_REQUIRED and keeps the
 * returned token for the next call. Activation stores a key and an identifier in preferences,
 * which prepare, secondAuthenticate and keepAlive read back; the two resource fetches use plain
 * GETs and read response headers instead.
 */
package com.rest.android.cmsclient.api.V8;

import android.content.Context;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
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
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.MobileDeviceRequestParamsWithUserData;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UserData;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;
import com.rest.android.cmsclient.api.V7.V7Base;
import com.rest.android.cmsclient.data.Jsonable;
import com.rest.android.cmsclient.data.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton REST client for the V8 CMS services: the V7 calls on the V8 endpoints, plus the
 * validation of a user's number, the activation by the one-time code sent to it, the update of the
 * user's data and the number manipulation resource. Each call posts its body and, when the server
 * answers AUTHORIZATION_REQUIRED, applies the token that came back and repeats the request once. On
 * success it clears lastErrorFromCMS to null; on failure it returns null and records a BCmsError.
 */
public class CmsManagerV8 extends V7Base implements CmsRestIntegrationInterfaceV8 {

	private static final String TAG = "CmsApiRestv8";
	/**
	 * Only written to the log when the singleton is built.
	 */
	private static final String VERSION = "1.0.1";

	/**
	 * getToken alone uses the token endpoint; the login, activation, user and push calls go to the
	 * distribution endpoint, and domains and the service lifecycle calls go to the integration
	 * endpoint.
	 */
	private static final String TOKEN_ENDPOINT = "rest/DistributionClientTokenRESTServiceV8";
	private static final String DISTRIBUTION_ENDPOINT = "rest/DistributionClientRESTServiceV8";
	private static final String INTEGRATION_ENDPOINT = "rest/IntegrationClientRESTServiceV2";

	/**
	 * Static, so one value serves every instance, including one built again after
	 * setInstance(null). It is in milliseconds, while init takes its timeout in seconds.
	 */
	private static int shortTimeout = 15000; // ms

	private static CmsRestIntegrationInterfaceV8 instance;

	/**
	 * Starts as a placeholder error with "?" and no failure reason, so a caller asking before any
	 * call gets an error rather than null. Each call through post or getToken replaces it: null on
	 * success, a new BCmsError on failure.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

	/**
	 * Reads a result from the JSON reply.
	 */
	private interface Reader<T> {
		/**
		 * A JSONException from the first read leaves post's result null and gives a plain "Could
		 * not perform" error. During the repeat it reaches post's outer catch instead, which
		 * records the failure reason of the first reply.
		 */
		T read(JSONObject json) throws JSONException;
	}

	/**
	 * Gives the failure reason and the authorization token of a result.
	 */
	private interface Outcome<T> {
		/**
		 * post compares this with AUTHORIZATION_REQUIRED to decide whether to repeat, then passes
		 * it to checkFailureReason.
		 */
		OperationFailureReasons reason(T result);

		/**
		 * post reads this token from the first reply only, and applies it both before the repeat
		 * and after the call.
		 */
		String token(T result);
	}

	/**
	 * Private, so getInstance is the only way to build one.
	 */
	private CmsManagerV8() {
		super();
		Log.i(TAG, "CMS Version: " + VERSION);
	}

	/**
	 * Synchronized so that two threads asking at the same moment cannot each build an instance.
	 */
	public static synchronized CmsRestIntegrationInterfaceV8 getInstance() {
		if (instance == null) {
			instance = new CmsManagerV8();
		}
		return instance;
	}

	/**
	 * Replaces the singleton, for example with a mock. Passing null makes the next getInstance
	 * build a real instance.
	 */
	public static void setInstance(CmsRestIntegrationInterfaceV8 mock) {
		CmsManagerV8.instance = mock;
	}

	@Override
	public void init(String baseUrl, String name, Context context, String params) {
		// The shorter init overloads chain down to the full one with defaults: no certificate
		// list, no native trust manager, and -1 as the timeout, which keeps the current one.
		init(baseUrl, name, context, params, null);
	}

	@Override
	public void init(String baseUrl, String name, Context context, String params, List<String> certList) {
		init(baseUrl, name, context, params, certList, false);
	}

	@Override
	public void init(String baseUrl, String name, Context context, String params, List<String> certList, boolean useNativeTrustManager) {
		init(baseUrl, name, context, params, certList, useNativeTrustManager, -1);
	}

	@Override
	public void init(String baseUrl, String name, Context context, String params, List<String> certList, boolean useNativeTrustManager, int timeout) {
		// Both checks run before any setter, so a rejected init leaves the previous URL, context
		// and certificates in place.
		if (context == null) {
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}
		if (baseUrl == null) {
			throw new IllegalArgumentException("Invalid null CMS url argument passed to init");
		}
		setBaseUrl(baseUrl);
		setContext(context);
		setUseNativeTrustManager(useNativeTrustManager);
		setCertificateList(certList);
		// A timeout of 20 sets 20000 ms. A timeout of 0 or -1 keeps whatever shortTimeout already
		// holds, which may come from an earlier init rather than the 15000 default.
		if (timeout > 0) {
			shortTimeout = timeout * 1000;
		}
		Log.d(TAG, "connection timeout to: " + shortTimeout);
		// initParams runs last, after the URL, context and trust settings are in place.
		initParams(params);
	}

	@Override
	public BTokenResultWrapper getToken() {
		// getToken does a GET with no body and skips post, so there is no repeat on
		// AUTHORIZATION_REQUIRED.
		Log.d(TAG, "--->>> Performing getToken() CMS API");
		BTokenResultWrapper tokw = null;
		try {
			setEndPoint(TOKEN_ENDPOINT);
			requestGet(shortTimeout, getUrl().field("getToken"));
			// An exception from the request or from parsing leaves tokw null, and the check below
			// turns that into an error with no failure reason.
			tokw = new BTokenResultWrapper(getLastJsonObject());
		} catch (Exception e) {
			Log.e(TAG, "Oops: ", e);
		}
		if (tokw == null) {
			Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
			lastErrorFromCMS = new BCmsError("Could not perform getToken");
			return null;
		}
		OperationFailureReasons fr = tokw.getFr();
		try {
			// af is taken from the reply before the failure reason is checked, so a failing reply
			// still changes it. An overrideLoginType other than -1 always replaces the server's
			// value.
			af = tokw.getAf();
			if (overrideLoginType != -1) {
				af = overrideLoginType;
			}
			printObject(tokw);
			// If checkFailureReason throws, the token below is not applied, and the error records
			// fr.
			checkFailureReason(fr);
			setAuthorizationToken(tokw.getAt());
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in getToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
		return tokw;
	}

	/**
	 * Posts body (the device request parameters when null) to the given operation, with the given
	 * name/value pairs in the query, and repeats it
	 * once with the returned token when the server asks for authorization. The headers added before
	 * the call are sent both times. Afterwards the returned token becomes the authorization token.
	 */
	private <T> T post(String operation, String endPoint, Jsonable body, Reader<T> reader, Outcome<T> outcome, String... values) {
		Log.d(TAG, "--->>> Performing " + operation + "() CMS API");
		// result and fr are declared outside both try blocks so that the null check and the outer
		// catch can still see them.
		T result = null;
		OperationFailureReasons fr = null;
		try {
			try {
				// With a null body the request carries the device request parameters via
				// setParamsBody; otherwise it carries the given Jsonable.
				if (body == null) {
					setParamsBody();
				} else {
					setBody(body);
				}
				setEndPoint(endPoint);
				UrlBuilder url = getUrl().field(operation);
				// values are read as name/value pairs. For {"userId","u1","email","e@x"}, i = 0
				// adds userId=u1 and i = 2 adds email=e@x. A lone trailing name is dropped,
				// because i + 1 < length fails for it.
				for (int i = 0; i + 1 < values.length; i += 2) {
					url.value(values[i], values[i + 1]);
				}
				requestPost(shortTimeout, url);
				result = reader.read(getLastJsonObject());
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			// A null result means no reply was parsed, so the error carries no failure reason.
			if (result == null) {
				Log.e(TAG, "Could not perform " + operation + ". Maybe there's no network connection?");
				lastErrorFromCMS = new BCmsError("Could not perform " + operation);
				return null;
			}
			fr = outcome.reason(result);
			String token = outcome.token(result);
			// For a parameters body, handleParams takes the new token. For an explicit body, the
			// token is applied and the client token recomputed, then setBody runs again, so the
			// repeated request is built after the new token is in place.
			if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				if (body == null) {
					handleParams(token);
				} else {
					setAuthorizationToken(token);
					calculateClientTokenV2();
					setBody(body);
				}
				// Only one repeat is made. A second AUTHORIZATION_REQUIRED reply falls through to
				// checkFailureReason like any other reason.
				repeatRequest();
				result = reader.read(getLastJsonObject());
				fr = outcome.reason(result);
			}
			// Logging, the failure check and the token update all happen after any repeat, so they
			// act on the final reply.
			printObject(result);
			checkFailureReason(fr);
			// The token is applied and the client token recomputed before lastErrorFromCMS is
			// cleared; the next call builds on both.
			setAuthorizationToken(token);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in " + operation, e);
			// fr is still null if the exception came before a reply was read.
			lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
		return result;
	}

	/**
	 * The unique user identifier of an activated device is kept in the preferences.
	 */
	private void prepare() throws Exception {
		// A null, empty or "unknown" identifier is replaced by the one stored in preferences. For
		// example, after activateV2 stored "abc" but did not set it in memory, this step picks up
		// "abc" on the next call. A non-empty, non-"unknown" identifier is kept as is.
		if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
			setUniqueUserIdentifier(getUUIDFromPreferences());
		}
		calculateClientTokenV2();
	}

	/**
	 * Shared by firstAuthenticate and secondAuthenticate, which read the same wrapper type.
	 */
	private static final Outcome<AuthenticateResultWrapper> AUTHENTICATE = new Outcome<AuthenticateResultWrapper>() {
		public OperationFailureReasons reason(AuthenticateResultWrapper r) { return r.getFailureReason(); }
		public String token(AuthenticateResultWrapper r) { return r.getAuthorizationToken(); }
	};

	@Override
	public AuthenticateResultWrapper firstAuthenticate(String userId, String password, String name) {
		// Credentials go either as Base64-encoded headers or as plain userName and password
		// headers. The headers are set before post, so post's one repeat sends them as well.
		if (useBase64Headers) {
			encodeHeaders(userId, password);
		} else {
			addHeader("userName", userId);
			addHeader("password", password);
		}
		setCradentials(userId, password);
		syncCallInfoRequestParams();
		try {
			// A failure to compute the client token ends the call here, before any request, with
			// an error that has no failure reason.
			calculateClientTokenV2();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		return post("firstAuthenticateV2", DISTRIBUTION_ENDPOINT, null,
				new Reader<AuthenticateResultWrapper>() {
					public AuthenticateResultWrapper read(JSONObject json) { return new AuthenticateResultWrapper(json); }
				}, AUTHENTICATE, "domainName", name);
	}

	@Override
	public AuthenticateResultWrapper secondAuthenticate(String userId, String name) {
		// The key stored by activateV2 or activate is sent as the authKey header.
		String authKey = getKeyFromPreferences();
		if (useBase64Headers) {
			encodeUsername(userId);
		} else {
			addHeader("userName", userId);
		}
		addHeader("authKey", authKey);
		setUsername(userId);
		// Unlike prepare, this always replaces the identifier with the stored one, even when one
		// is already set.
		setUniqueUserIdentifier(getUUIDFromPreferences());
		syncCallInfoRequestParams();
		try {
			calculateClientTokenV2();
		} catch (Exception e) {
			// the call is attempted anyway
		}
		return post("secondAuthenticateV2", DISTRIBUTION_ENDPOINT, null,
				new Reader<AuthenticateResultWrapper>() {
					public AuthenticateResultWrapper read(JSONObject json) { return new AuthenticateResultWrapper(json); }
				}, AUTHENTICATE, "domainName", name);
	}

	@Override
	public ActivateResultWrapperV2 activateV2(String username, String userId, String email, String one_time_use_pwd) {
		// Here the client token is computed before the headers are set, the reverse of
		// firstAuthenticate.
		try {
			calculateClientTokenV2();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		if (useBase64Headers) {
			encodeHeaders(username, one_time_use_pwd);
		} else {
			addHeader("userName", username);
			addHeader("password", one_time_use_pwd);
		}
		ActivateResultWrapperV2 arw = post("activateV2", DISTRIBUTION_ENDPOINT, null,
				new Reader<ActivateResultWrapperV2>() {
					public ActivateResultWrapperV2 read(JSONObject json) { return new ActivateResultWrapperV2(json); }
				}, new Outcome<ActivateResultWrapperV2>() {
					public OperationFailureReasons reason(ActivateResultWrapperV2 r) { return r.getFailureReason(); }
					public String token(ActivateResultWrapperV2 r) { return r.getAuthorizationToken(); }
				}, "userId", userId, "email", email);
		// Preferences are written only when post succeeded. The in-memory identifier is not set
		// here, so prepare loads it from preferences on a later call.
		if (arw != null) {
			setKeyToPreferences(arw.getEncryptionKey());
			setUUIDToPreferences(arw.getUniqueUserIdentifier());
		}
		return arw;
	}

	/**
	 * Activates this device with the code the server sent to the user's number (see
	 * validateUser); the identifier and the key it returns are stored as activateV2 stores them.
	 */
	@Override
	public ActivateResultWrapperV3 activate(String one_time_use_pwd) {
		try {
			calculateClientTokenV2();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		ActivateResultWrapperV3 arw = post("activate", DISTRIBUTION_ENDPOINT, null,
				new Reader<ActivateResultWrapperV3>() {
					public ActivateResultWrapperV3 read(JSONObject json) { return new ActivateResultWrapperV3(json); }
				}, new Outcome<ActivateResultWrapperV3>() {
					public OperationFailureReasons reason(ActivateResultWrapperV3 r) { return r.getFailureReason(); }
					public String token(ActivateResultWrapperV3 r) { return r.getAuthorizationToken(); }
				}, "oneTimePassword", one_time_use_pwd);
		// Besides storing the key and identifier, this also sets the identifier in memory, so the
		// very next call uses it without reading preferences.
		if (arw != null) {
			setKeyToPreferences(arw.getEncryptionKey());
			setUUIDToPreferences(arw.getUniqueUserIdentifier());
			setUniqueUserIdentifier(arw.getUniqueUserIdentifier());
		}
		return arw;
	}

	/**
	 * Asks the server to send an activation code to the user's number; the result lists the
	 * numbers the user is known by.
	 */
	@Override
	public ValidateUserResultWrapper validateUser(String userId) {
		// No token is computed before this call; post relies on whatever client token is already
		// set.
		return post("validateUser", DISTRIBUTION_ENDPOINT, null,
				new Reader<ValidateUserResultWrapper>() {
					public ValidateUserResultWrapper read(JSONObject json) throws JSONException { return new ValidateUserResultWrapper(json); }
				}, new Outcome<ValidateUserResultWrapper>() {
					public OperationFailureReasons reason(ValidateUserResultWrapper r) { return r.getFailureReason(); }
					public String token(ValidateUserResultWrapper r) { return r.getAuthorizationToken(); }
				}, "userId", userId);
	}

	@Override
	public UpdateUserResultWrapper updateUserData(String userId, String email, String alternateNumber) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// The reply fields are only the email and the alternate number. The body's token is copied
		// from the current parameters when the body is built; post re-sends the body after any
		// token change.
		UserData userData = new UserData();
		userData.setEmailAddress(email);
		userData.setMobileNumber(alternateNumber);
		MobileDeviceRequestParamsWithUserData body = new MobileDeviceRequestParamsWithUserData();
		body.setMdrp(getParams());
		body.setUd(userData);
		body.setAt(getParams().getAt());
		return post("updateUserData", DISTRIBUTION_ENDPOINT, body,
				new Reader<UpdateUserResultWrapper>() {
					public UpdateUserResultWrapper read(JSONObject json) { return new UpdateUserResultWrapper(json); }
				}, new Outcome<UpdateUserResultWrapper>() {
					public OperationFailureReasons reason(UpdateUserResultWrapper r) { return r.getFailureReason(); }
					public String token(UpdateUserResultWrapper r) { return r.getAuthorizationToken(); }
				}, "userId", userId);
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		// A fresh BUiInfo is never null, so this always takes the ui-info path below.
		return combinedLogin(new BUiInfo());
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		Reader<BCombinedLoginResultWrapper> reader = new Reader<BCombinedLoginResultWrapper>() {
			public BCombinedLoginResultWrapper read(JSONObject json) throws JSONException { return new BCombinedLoginResultWrapper(json); }
		};
		Outcome<BCombinedLoginResultWrapper> outcome = new Outcome<BCombinedLoginResultWrapper>() {
			public OperationFailureReasons reason(BCombinedLoginResultWrapper r) { return r.getFr(); }
			public String token(BCombinedLoginResultWrapper r) { return r.getAt(); }
		};
		// A null uiInfo sends the plain combinedLogin operation with the device parameters body.
		if (uiInfo == null) {
			return post("combinedLogin", DISTRIBUTION_ENDPOINT, null, reader, outcome);
		}
		// the help and about content pages are always asked for
		uiInfo.setL("en");
		// The caller's uiInfo is changed in place: its language is forced to "en" and any pages it
		// held are replaced by HELP and ABOUT, each with version -1.
		List<ContentPageDescription> pages = new ArrayList<ContentPageDescription>();
		ContentPageDescription cpd = new ContentPageDescription();
		cpd.setType(DistributionEnums.ContentPageType.HELP);
		cpd.setVersion(-1L);
		pages.add(cpd);
		cpd = new ContentPageDescription();
		cpd.setType(DistributionEnums.ContentPageType.ABOUT);
		cpd.setVersion(-1L);
		pages.add(cpd);
		uiInfo.setCp(pages);
		MobileDeviceRequestParamsWithUiInfo pwu = new MobileDeviceRequestParamsWithUiInfo();
		pwu.setMdrp(getParams());
		pwu.setUi(uiInfo);
		pwu.setAt(getParams().getAt());
		return post("combinedLoginWithUiInfo", DISTRIBUTION_ENDPOINT, pwu, reader, outcome);
	}

	/**
	 * Calls keepAliveV2 with the stored key as passwordDecryptKey header when the device was
	 * activated, keepAlive otherwise.
	 */
	@Override
	public BKeepAliveResultWrapper keepAlive() {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// A null key means no key is stored, so the original keepAlive operation is used without
		// the passwordDecryptKey header.
		String key = getKeyFromPreferences();
		String endPoint = "keepAlive";
		if (key != null) {
			addHeader("passwordDecryptKey", key);
			endPoint = "keepAliveV2";
		}
		// endPoint holds the operation name, not a path; both operations are posted to the
		// distribution endpoint.
		return post(endPoint, DISTRIBUTION_ENDPOINT, null,
				new Reader<BKeepAliveResultWrapper>() {
					public BKeepAliveResultWrapper read(JSONObject json) throws JSONException { return new BKeepAliveResultWrapper(json); }
				}, new Outcome<BKeepAliveResultWrapper>() {
					public OperationFailureReasons reason(BKeepAliveResultWrapper r) { return r.getFr(); }
					public String token(BKeepAliveResultWrapper r) { return r.getAt(); }
				});
	}

	@Override
	public LogoutResultWrapper logout() {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// Sends only the device parameters body; nothing stored in preferences is cleared.
		return post("logout", DISTRIBUTION_ENDPOINT, null,
				new Reader<LogoutResultWrapper>() {
					public LogoutResultWrapper read(JSONObject json) { return new LogoutResultWrapper(json); }
				}, new Outcome<LogoutResultWrapper>() {
					public OperationFailureReasons reason(LogoutResultWrapper r) { return r.getFailureReason(); }
					public String token(LogoutResultWrapper r) { return r.getAuthorizationToken(); }
				});
	}

	@Override
	public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// The push token and app name travel as query values, not in the body.
		return post("updatePushToken", DISTRIBUTION_ENDPOINT, null,
				new Reader<UpdatePushTokenResultWrapper>() {
					public UpdatePushTokenResultWrapper read(JSONObject json) { return new UpdatePushTokenResultWrapper(json); }
				}, new Outcome<UpdatePushTokenResultWrapper>() {
					public OperationFailureReasons reason(UpdatePushTokenResultWrapper r) { return r.getFailureReason(); }
					public String token(UpdatePushTokenResultWrapper r) { return r.getAuthorizationToken(); }
				}, "pushToken", pushToken, "appName", appName);
	}

	/**
	 * Shared by add and delete, which differ only in the operation name.
	 */
	private static final Outcome<StaticRegistrarResultWrapper> STATIC_REGISTRAR = new Outcome<StaticRegistrarResultWrapper>() {
		public OperationFailureReasons reason(StaticRegistrarResultWrapper r) { return r.getFailureReason(); }
		public String token(StaticRegistrarResultWrapper r) { return r.getAuthorizationToken(); }
	};

	private static final Reader<StaticRegistrarResultWrapper> STATIC_REGISTRAR_READER = new Reader<StaticRegistrarResultWrapper>() {
		public StaticRegistrarResultWrapper read(JSONObject json) { return new StaticRegistrarResultWrapper(json); }
	};

	@Override
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String registrarId, String recipientName) {
		return staticRegistrar("addUserToStaticRegistrar", registrarId, recipientName);
	}

	@Override
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String registrarId, String recipientName) {
		return staticRegistrar("deleteUserFromStaticRegistrar", registrarId, recipientName);
	}

	private StaticRegistrarResultWrapper staticRegistrar(String operation, String registrarId, String recipientName) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// The recipient goes in the user name header and the registrar id in the query as
		// domainName.
		if (useBase64Headers) {
			encodeUsername(recipientName);
		} else {
			addHeader("userName", recipientName);
		}
		return post(operation, DISTRIBUTION_ENDPOINT, null, STATIC_REGISTRAR_READER, STATIC_REGISTRAR, "domainName", registrarId);
	}

	@Override
	public CallInfoResultWrapper getCallInfo(Context context, String dialingCode, String countryCode) {
		// The given context replaces the stored one before the request parameters are synced and
		// the token computed.
		setContext(context);
		syncCallInfoRequestParams();
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// dialingCode is sent in the query under the name "token".
		return post("getCallInfo", DISTRIBUTION_ENDPOINT, null,
				new Reader<CallInfoResultWrapper>() {
					public CallInfoResultWrapper read(JSONObject json) throws JSONException { return new CallInfoResultWrapper(json); }
				}, new Outcome<CallInfoResultWrapper>() {
					public OperationFailureReasons reason(CallInfoResultWrapper r) { return r.getFailureReason(); }
					public String token(CallInfoResultWrapper r) { return r.getAuthorizationToken(); }
				}, "token", dialingCode, "countryCode", countryCode);
	}

	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {
		try {
			// Uses calculateClientToken rather than prepare, so the identifier is not loaded from
			// preferences before this integration call.
			calculateClientToken();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		return post("getAvailableDomainsV2", INTEGRATION_ENDPOINT, null,
				new Reader<AvailableDomainsResultWrapperV2>() {
					public AvailableDomainsResultWrapperV2 read(JSONObject json) throws JSONException { return new AvailableDomainsResultWrapperV2(json); }
				}, new Outcome<AvailableDomainsResultWrapperV2>() {
					public OperationFailureReasons reason(AvailableDomainsResultWrapperV2 r) { return r.getFailureReason(); }
					public String token(AvailableDomainsResultWrapperV2 r) { return r.getAuthorizationToken(); }
				});
	}

	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		return post("uninstallServiceForDevice", INTEGRATION_ENDPOINT, null,
				new Reader<UninstallServiceResultWrapper>() {
					public UninstallServiceResultWrapper read(JSONObject json) { return new UninstallServiceResultWrapper(json); }
				}, new Outcome<UninstallServiceResultWrapper>() {
					public OperationFailureReasons reason(UninstallServiceResultWrapper r) { return r.getFailureReason(); }
					public String token(UninstallServiceResultWrapper r) { return r.getAuthorizationToken(); }
				});
	}

	@Override
	public DeactivateServiceResultWrapper deactivateService(String id) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// id is sent in the query as customerId.
		return post("deactivateService", INTEGRATION_ENDPOINT, null,
				new Reader<DeactivateServiceResultWrapper>() {
					public DeactivateServiceResultWrapper read(JSONObject json) { return new DeactivateServiceResultWrapper(json); }
				}, new Outcome<DeactivateServiceResultWrapper>() {
					public OperationFailureReasons reason(DeactivateServiceResultWrapper r) { return r.getFailureReason(); }
					public String token(DeactivateServiceResultWrapper r) { return r.getAuthorizationToken(); }
				}, "customerId", id);
	}

	private static final Reader<ReactivateServiceResultWrapper> REACTIVATE_READER = new Reader<ReactivateServiceResultWrapper>() {
		public ReactivateServiceResultWrapper read(JSONObject json) { return new ReactivateServiceResultWrapper(json); }
	};

	private static final Outcome<ReactivateServiceResultWrapper> REACTIVATE = new Outcome<ReactivateServiceResultWrapper>() {
		public OperationFailureReasons reason(ReactivateServiceResultWrapper r) { return r.getFailureReason(); }
		public String token(ReactivateServiceResultWrapper r) { return r.getAuthorizationToken(); }
	};

	@Override
	public ReactivateServiceResultWrapper reactivateService(String id) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		// reactivateService and resetService share one reader and outcome; resetService sends its
		// userId under the same customerId name.
		return post("reactivateService", INTEGRATION_ENDPOINT, null, REACTIVATE_READER, REACTIVATE, "customerId", id);
	}

	@Override
	public ReactivateServiceResultWrapper resetService(String userId) {
		try {
			prepare();
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
			return null;
		}
		return post("resetService", INTEGRATION_ENDPOINT, null, REACTIVATE_READER, REACTIVATE, "customerId", userId);
	}

	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String serviceName, String language, String version, String platform, String device, String model) {
		try {
			// "iw" is Java's legacy code for Hebrew; the request uses "he" instead. The check
			// ignores case.
			if (language != null && language.equalsIgnoreCase("iw")) {
				language = "he";
			}
			// The headers to capture are registered before the request and cleared once read, so
			// they do not carry over into later requests.
			addResponseHeader("X-language-version");
			addResponseHeader("X-language-code");
			// A fixed 10000 ms timeout is used instead of shortTimeout, and the URL is built from
			// the base URL rather than an endpoint.
			requestGet(10000, getBaseUrl().field("ClientLanguageResourceServlet").value("domain", serviceName)
					.value("languageCode", language).value("platform", platform).value("version", version)
					.value("device", device).value("model", model));
			ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
			result.setLanguageVerion(getResponseHeaderValue("X-language-version"));
			result.setLanguageCode(getResponseHeaderValue("X-language-code"));
			clearResponseHeaders();
			// The failure reason comes from the HTTP response code. NONE or NOT_MODIFIED count as
			// success; for any other reason the operation result is left unset.
			LanguageResourceFailureReason reason = LanguageResourceFailureReason.findValue(getResponseCode());
			if (reason == LanguageResourceFailureReason.NONE || reason == LanguageResourceFailureReason.NOT_MODIFIED) {
				result.setOperationResult(true);
			}
			result.setFailureReason(reason);
			return result;
		} catch (Throwable e) {
			// Any Throwable yields null, and lastErrorFromCMS is left as it was.
			Log.e(TAG, "ERROR", e);
		}
		return null;
	}

	@Override
	public NumberManipulationResourceResultWrapper getNumberManipulationResource(String countryCode, String language, String version, String platform) {
		try {
			addResponseHeader("X-resource-version");
			// Same flow as the language resource, but only one version header is captured.
			requestGet(10000, getBaseUrl().field("NumberManipulationResourceServlet").value("countryCode", countryCode)
					.value("languageCode", language).value("version", version).value("platform", platform));
			NumberManipulationResourceResultWrapper result = new NumberManipulationResourceResultWrapper();
			result.setLanguageVerion(getResponseHeaderValue("X-resource-version"));
			clearResponseHeaders();
			LanguageResourceFailureReason reason = LanguageResourceFailureReason.findValue(getResponseCode());
			if (reason == LanguageResourceFailureReason.NONE || reason == LanguageResourceFailureReason.NOT_MODIFIED) {
				result.setOperationResult(true);
			}
			result.setFailureReason(reason);
			return result;
		} catch (Throwable e) {
			Log.e(TAG, "ERROR", e);
		}
		return null;
	}

	@Override
	public BCmsError getLastErrorFromCMS() {
		// Before any call this is the placeholder error; after a successful post or getToken it is
		// null.
		return lastErrorFromCMS;
	}

	@Override
	public int getLoginMethod() {
		// Returned as held; nothing in these methods sets it.
		return loginMethod;
	}

	/**
	 * SMS, callbacks, the application users query and the signup are not offered in this
	 * version: these return null and send nothing.
	 */
	@Override
	public BSmsResultWrapper sendSms(String destination, String text) {
		// lastErrorFromCMS is left unchanged, so a caller reading it after this null sees the
		// outcome of the previous call.
		return null;
	}

	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String destination) {
		return null;
	}

	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String query, List<BNativeAddressBookEntry> addressBookEntries, boolean flag) {
		return null;
	}

	@Override
	public BaseSRW signup(String identifier) {
		return null;
	}
}
