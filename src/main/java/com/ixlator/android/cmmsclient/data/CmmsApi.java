/*
 * A static facade between the app and the CMMS server. init builds one CmmsManager and one
 * CmmsPrefs store, fixes the device id, user agent and server URL, and restores the cached
 * credentials, domain and configuration version. Most request methods run the connection check
 * first. Account calls then reject a user name that is null or the "-" placeholder. Each call goes
 * through the manager and copies its internal result objects into the public CmmsApi* types. The
 * expected order is init, then phone validation, then signup or a credential lookup, then login
 * and the other account calls.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiAdditionalIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiContactsRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSingleUserRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialPrivacySettings;
import com.ixlator.android.cmmsclient.http.SpecialType;
import com.oblezo.mvutil.device.DeviceUtils;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the whole app shares one server session, one set of credentials and one
 * request id.
 */
public class CmmsApi {

	private static final String TAG = "CmmsApi";

	/**
	 * Written to the log once, at the end of init. It is separate from the app version name used
	 * in the user agent and from the optional version passed to the manager.
	 */
	private static final String VERSION = "1.0.30";

	/**
	 * Used only by randomizeUrls, to pick a starting server index.
	 */
	private static Random random = new Random();

	/**
	 * Created in init and used by nearly every method. Calls that reach it or prefs before init
	 * fail with a NullPointerException.
	 */
	private static CmmsManager cmmsManager;

	/**
	 * The placeholder "-" means no user is signed up. init loads the name from prefs, signup and
	 * the credential lookups replace it, and clear puts the placeholder back. Account calls refuse
	 * to run while it is null or "-".
	 */
	private static String userName;
	private static String password;
	/**
	 * Loaded from prefs in init ("-" when absent) and replaced on every successful login.
	 * checkKeepAlive sends it.
	 */
	private static String clientConfigurationVersion;
	private static String requestId; // reverts to null on app re-opening
	private static String xx_yy; // language culture
	/**
	 * Set only at the end of init, so it also acts as a flag: several methods write to prefs only
	 * when it is non-null.
	 */
	private static Context context;
	private static CmmsPrefs prefs;
	private static MobileDeviceParams mdp;
	/**
	 * Records the mdeviceInfoAttached flag passed to the latest validateMobileNumber or
	 * validateMobileNumberSBB call.
	 */
	private static boolean passiveValidation;
	
	/**
	 * Index into urls of the server in use, saved under "urlPosition". It is -1 until setUrls
	 * runs.
	 */
	public static int urlPosition = -1;
	private static String[] urls;

	/**
	 * Picks a uniform index in [0, urls.length), saves it so the next start reuses it, and points
	 * the manager at that URL. urls must be set and non-empty, because Random.nextInt rejects a
	 * bound of zero.
	 */
	public static void randomizeUrls() {
		urlPosition = random.nextInt(urls.length);
		Log.d(TAG, "randomizeUrls, new urlPosition: " + urlPosition);
        prefs.putInt("urlPosition", urlPosition);
		cmmsManager.setBaseUrl(urls[urlPosition]);
	}
	
	/**
	 * Moves to the next server in a ring: with three URLs, position 2 becomes (2 + 1) % 3 = 0. The
	 * new index is saved, so a restart continues from it. An empty urls array makes the modulo
	 * divide by zero.
	 */
	public static void incUrls() {
		urlPosition = (urlPosition + 1) % urls.length;
		Log.d(TAG, "incUrls, new urlPosition: " + urlPosition);
        prefs.putInt("urlPosition", urlPosition);
		cmmsManager.setBaseUrl(urls[urlPosition]);
	}
	
	/**
	 * userUrls to be set once the app starts
	 */
	public static void setUrls(String[] userUrls) {
		// Reads prefs and drives cmmsManager, so it can only run after both exist, as init
		// arranges.
		urls = userUrls;
		urlPosition = prefs.getInt("urlPosition", -1);
		// A saved index is reused only if it still fits the new array. With a saved 4 and three
		// URLs the check fails and a fresh random index is picked, as it is for the -1 default on
		// first start.
		if(urlPosition < 0 || urlPosition >= urls.length) {
			randomizeUrls();
		} else {
			cmmsManager.setBaseUrl(urls[urlPosition]);
		}
	}

	/**
	 * Same as the full init with a null version, so setVersion is never called on the manager.
	 */
	public static void init(Context ctx, String[] userUrls, String endPoint, String lang, int hostInterface, 
			int connectionType, int networkType, String makerName, String modelName,
			String deviceName, boolean iOnlyMushim, boolean trustAllKeys) {
		init(ctx, userUrls, endPoint, lang, hostInterface, connectionType, networkType, makerName, modelName,
				deviceName, iOnlyMushim, null, trustAllKeys);
	}
	
	/**
	 * To be called once when the app starts and before login/signup
	 */
	public static void init(Context ctx, String[] userUrls, String endPoint, String lang, int hostInterface, 
			int connectionType, int networkType, String makerName, String modelName,
			String deviceName, boolean iOnlyMushim, String version, boolean trustAllKeys) {
		// These three checks throw before any static field is assigned, so a rejected call leaves
		// earlier state as it was.
		if (ctx == null) {
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}
		if (userUrls == null) {
			throw new IllegalArgumentException("Invalid null CMMS url argument passed to init");
		}
		if (lang == null) {
			throw new IllegalArgumentException("Invalid null xx_yy language argument passed to init");
		}
		prefs = new CmmsPrefs(ctx); // important - must be before all exceptions and just after checking that ctx is not null
		cmmsManager = new CmmsManager(); // important - must be before all exceptions
		// Hyphens and spaces in the OS release become underscores. A release "4.0-beta 1" gives
		// "Android-MV-<app version name>-AndroidOS-4.0_beta_1".
		String userAgent = "Android-MV-" + DeviceUtils.getVersionName(ctx) + "-AndroidOS-" + Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_');
		cmmsManager.setUserAgent(userAgent);
		TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(
	            android.content.Context.TELEPHONY_SERVICE);
		String subscriberId = mTelephonyMgr.getSubscriberId();
		// The subscriber id is appended to the device id unless iOnlyMushim is set or no
		// subscriber id is available. In those cases an empty string is appended and the device id
		// stands alone.
		String sid = 
			(iOnlyMushim || (subscriberId == null)) ? ""
				: subscriberId;
        String deviceId = mTelephonyMgr.getDeviceId() + sid;
        cmmsManager.setDeviceId(deviceId);
		// setUrls reads prefs and calls the manager, so it has to come after both are created
		// above.
		setUrls(userUrls);
		// A null or empty version leaves setVersion uncalled.
		if(version != null && !version.equals("")) {
			cmmsManager.setVersion(version);
		}
		cmmsManager.setEndPoint(endPoint);
		
		if(trustAllKeys) {
			cmmsManager.trustAllKeys();
		}

		// These device parameters are sent with keepalive, signup, login, reassignDevice and
		// getCallInfo.
		mdp = new MobileDeviceParams(ctx, lang,
				hostInterface, connectionType, networkType, makerName,
				modelName, deviceName,
				iOnlyMushim);

		context = ctx;
		CmmsApi.xx_yy = lang;
		// Cached values from an earlier session. "-" means nothing was stored, and the app stays
		// unsigned until signup or a credential lookup succeeds.
		userName = prefs.getString("userName", "-");
		password = prefs.getString("password", "-");
        // A domain exists in prefs only after one of the credential lookups saved it. Without it,
        // setDomainName is not called.
        String domain = prefs.getString("domain", null);
        if (domain != null) {
    		Log.d(TAG, "set domain: " + domain);
            setDomainName(domain);
        }
        clientConfigurationVersion = prefs.getString("clientConfigurationVersion", "-");
        // The manager receives the credentials and configuration version even when they are still
        // the "-" placeholders.
        cmmsManager.setCradentials(userName, password);
        cmmsManager.setClientConfigurationVersion(clientConfigurationVersion);

        Log.i(TAG, "CMMS Version: " + VERSION);
	}

	public static String getUserName() {
		return userName;
	}
	
	public static String getPassword() {
		return password;
	}
	
	public static String getClientConfigurationVersion() {
		return clientConfigurationVersion;
	}
	
	public static void setDomainName(String domain) {
		cmmsManager.setDomainName(domain);
	}

	/**
	 * After init this overwrites the in-memory name with the stored one, so a name saved by
	 * updateUserName takes effect here. Before init, context is null, userName is still null and
	 * the result is false.
	 */
	public static boolean isInitialized() {
		if (context != null) {
			userName = prefs.getString("userName", "-");
		}
		return ((userName != null) && (!userName.equals("-")));
	}

	public static void setLogLevel(int logLevel) {
		Log.setLogLevel(logLevel);
	}

	/**
	 * Performs REST request
	 */
	public static DomainListResponse getDomainList() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		DomainListResponse response = cmmsManager.getDomains();
		// The returned id replaces requestId, the same field that signup and
		// assignAdditionalIdentity later send.
		requestId = response.getRequestId();
		return response;
	}

	
	public static DomainByMDNResponse getDomainByMDN(String e164Number)
			throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// Unlike getDomainList, this lookup leaves requestId unchanged.
		return cmmsManager.getDomainByMDN(e164Number);
	}
	
	public static DomainLanguagesResponse getDomainLanguages(String instanceName, String domainName)
			throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		return cmmsManager.getDomainLanguages(instanceName, domainName);
	}
	
	/**
	 * The timeout getters and setters pass straight through to the manager, so they need init to
	 * have run.
	 */
	public static void setShortTimeout(int timeout) {
		cmmsManager.setShortTimeout(timeout);
	}
	
	public static int getShortTimeout() {
		return cmmsManager.getShortTimeout();
	}
	
	public static void setLongTimeout(int timeout) {
		cmmsManager.setLongTimeout(timeout);
	}
	
	public static int getLongTimeout() {
		return cmmsManager.getLongTimeout();
	}
	
	public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domainName, String language, String version, String resourceType, String resourceId, boolean useOperationResult) {
		// Goes to the manager without the connection check. A null result is returned unchanged.
		ClientLanguageResourceResultWrapper ret = cmmsManager.getClientLanguageResource(domainName, language, version, resourceType, resourceId);
        if (useOperationResult) {
			if (ret != null) {
	            ret.isOperationResult();
			}
        }
		return ret;
	}
	
	public static CallInfoResultWrapper getCallInfo(String version, String name) throws JsonManagerException {
		// No connection check here. The device parameters from init go along with the name and
		// version.
		return cmmsManager.getCallInfo(mdp, name, version);
	}
	
	/**
	 * The SMS, popup and client-status calls below skip both the connection check and the
	 * signed-up check, handing their arguments straight to the manager.
	 */
	public static boolean sendSms(String destination, String owner, String text) throws JsonManagerException {
		return cmmsManager.sendSms(destination, owner, text);
	}
	
	/**
	 * gets popup for mobile of encompassing domain
	 */
	public static CmmsApiGetPopupResponse getPopup(String version) throws JsonManagerException {
		return cmmsManager.getPopup(version);
	}
	
	public static boolean signPopup(String popupVersion) throws JsonManagerException {
		return cmmsManager.signPopup(popupVersion);
	}

	public static boolean updateClientStatus(String clientVersion, int clientStatus) throws JsonManagerException {
		return cmmsManager.updateClientStatus(clientVersion, clientStatus);
	}
	
	public static int getClientStatus(String clientVersion) throws JsonManagerException {
		return cmmsManager.getClientStatus(clientVersion);
	}

	public static String getCharacterFilter() {
		// Returns the filter last saved by checkAddressBookRecords.
		return prefs.getCharacterFilter();
	}

	// Connection check before server calls; currently always reports a connection
	private static boolean checkForConnection() {
		return true;
	}

	/**
	 * Performs REST request
	 */
	public static KeepAliveResponse checkKeepAlive() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		KeepAliveResponse response = null;

		// Sends the configuration version from the last login, or the one restored from prefs in
		// init.
		response = 
			cmmsManager.checkKeepAlive(mdp, clientConfigurationVersion);

		// Because this replaces requestId, phone validation has to be the last id-setting call
		// before signup or assignAdditionalIdentity.
		requestId = response.getRequestId();
		return response;
	}

	public static String sendLocation(double lat, double lon, long timestamp) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		return cmmsManager.sendLocation(lat, lon, timestamp);
	}

	public static void sendAttribute(CmmsAttributes attributes) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// Only the connection check runs here. The attributes object is passed on as given.
		cmmsManager.sendAttribute(attributes);
	}

	public static CmmsApiPhoneValidationResponse validateMobileNumber(String menu, String secgrp, String subscriber, String flags, 
			boolean mdeviceInfoAttached, String longCode, String whiteList, String blackList, String languageCode)
			throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		
		passiveValidation = mdeviceInfoAttached;
		PhoneValidationResponse tempPhoneValResponse = 			
				cmmsManager.validateMobileNumber(menu, secgrp, subscriber, flags, mdeviceInfoAttached, longCode, whiteList, blackList, languageCode);
		// The id is kept only in memory. If the process restarts before signup, signup falls back
		// to an id saved by validateMobileNumberSBB, if one exists.
		requestId = tempPhoneValResponse.getRequestId();
		CmmsApiPhoneValidationResponse phoneValResponse =
				new CmmsApiPhoneValidationResponse(
						requestId,
						tempPhoneValResponse.getAttributes());
		return phoneValResponse;
	}
	
	public static CmmsApiPhoneValidationResponse validateMobileNumberSBB(String menu, String secgrp, String subscriber, String flags, 
			boolean mdeviceInfoAttached, String longCode, String whiteList)
			throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		
		passiveValidation = mdeviceInfoAttached;
		PhoneValidationResponse tempPhoneValResponse = 			
				cmmsManager.validateMobileNumberSBB(menu, secgrp, subscriber, flags, mdeviceInfoAttached, longCode, whiteList);
		requestId = tempPhoneValResponse.getRequestId();
		// Saving the id lets signup recover it after a restart, when the in-memory requestId is
		// null again.
		prefs.putString("requestId", requestId);
		CmmsApiPhoneValidationResponse phoneValResponse =
				new CmmsApiPhoneValidationResponse(
						requestId,
						tempPhoneValResponse.getAttributes());
		return phoneValResponse;
	}

	public static CmmsApiSignupResponse signup(String authCode) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// Signup needs both an auth code and a request id from validation. The in-memory id is
		// used first, and the saved one only when the in-memory id is null.
		if (authCode == null) {
			throw new JsonManagerException("Validation is required before signup", SpecialType.AUTHENTICATE_ERROR);
		}
		if (requestId == null) {
			requestId = prefs.getString("requestId", null);
			if (requestId == null) {
				throw new JsonManagerException("Validation is required before signup", SpecialType.AUTHENTICATE_ERROR);
			}
		}

		SignupResponse response = 
			cmmsManager.signup(requestId, authCode, mdp);
		// The server-issued credentials become active on the manager and, once init has run, are
		// cached for later starts.
		userName = response.getUsername();
		password = response.getPassword();
        cmmsManager.setCradentials(userName, password);
		if(context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
		}
		Log.d(TAG, "Saved user name " + userName + " and password in the cache");
		// transfer response.getKnownAdditionalIdentities from List<AdditionalIdentity> to List<CmmsApiAdditionalIdentity>
		List<CmmsApiAdditionalIdentity> addIds = new ArrayList<CmmsApiAdditionalIdentity>();
		// Each internal list is copied element by element into the public types. A null list in
		// the response throws a NullPointerException here.
		List<AdditionalIdentity> tl = response.getKnownAdditionalIdentities();
		for (AdditionalIdentity ai : tl) {
			addIds.add(new CmmsApiAdditionalIdentity(ai.getId(), ai.getPhoneNumber()));
		}
		
		// transfer response.getKnownSocialIdentities from List<SocialIdentity> to List<CmmsApiSocialIdentity>
		List<CmmsApiSocialIdentity> socIds = new ArrayList<CmmsApiSocialIdentity>();
		List<SocialIdentity> tl2 = response.getKnownSocialIdentities();
		for (SocialIdentity si : tl2) {
			socIds.add(new CmmsApiSocialIdentity(si.getId(), si.getType(), si.getSocialId(), si.getName(), si.getEmail(), si.getImageUrl()));
		}
		
		LoginResponse loginResponse = response.getLoginResponse();
		List<CmmsApiResourceAllocation> cmmsApiResourceAllocations = new ArrayList<CmmsApiResourceAllocation>();
		List<ResourceAllocation> resourceAllocations = loginResponse.getResources();
		for (ResourceAllocation ra : resourceAllocations) {
			CmmsApiResourceAllocation resourceAlloc =
					new CmmsApiResourceAllocation(ra.getResourceType(), ra.getIp(), ra.getPort(),
							ra.getAllocationExpiration(), ra.getProtocol(), ra.getAttributes());
			cmmsApiResourceAllocations.add(resourceAlloc);
		}
		List<CmmsApiServiceDefinition> cmmsApiServiceDefinitions = new ArrayList<CmmsApiServiceDefinition>();
		List<ServiceDefinition> serviceDefinitions = loginResponse.getServices();		
		for (ServiceDefinition sd : serviceDefinitions) {
			CmmsApiServiceDefinition serviceDef = new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes());
			cmmsApiServiceDefinitions.add(serviceDef);
		}
		
		// The login part gets an empty balance object; filled-in balance figures come from
		// getBalance.
		CmmsApiBalanceInformation cmmsApiBalanceInfo = new CmmsApiBalanceInformation();
		
		Map<String, String> attributes = loginResponse.getAttributes();		
		
		CmmsApiLoginResponse cmmsApiLoginResponse =
				new CmmsApiLoginResponse(
						cmmsApiResourceAllocations,
						cmmsApiServiceDefinitions,
						loginResponse.getNmr(),
						cmmsApiBalanceInfo,
						attributes,
						loginResponse.getVoipPolicyRules(),
						loginResponse.getOverrideVoipList(),
						loginResponse.getOverrideMobileList(),
						loginResponse.getOverrideSMSList(),
						loginResponse.getPrioritizedCodecs(),
						loginResponse.getAudioConfiguration()
				);
		// The name and password are read again from the response, so they match the values just
		// cached.
		CmmsApiSignupResponse signupResponse =
				new CmmsApiSignupResponse(
						response.getSignupLoginNotification(),
						response.getPhoneNumber(),
						response.getUsername(),
						response.getPassword(),
						
						addIds,
						socIds,
						
						cmmsApiLoginResponse,
						response.getAttributes());
		return signupResponse;
	}

	public static boolean getUserCredentials(final String authCode) throws JsonManagerException, JSONException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		
		UserCredentialsResponse userCredentialsResponse = 
				cmmsManager.getUserCredentials(authCode);
		userName = userCredentialsResponse.getUsername();
		password = userCredentialsResponse.getPassword();
		// Unlike signup, the lookup also returns a domain. It is set on the manager and saved, so
		// init can restore it on the next start.
		setDomainName(userCredentialsResponse.getDomain());
        cmmsManager.setCradentials(userName, password);
		if(context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
			prefs.putString("domain", userCredentialsResponse.getDomain());
		}
		Log.d(TAG, "Saved user name " + userName + " and password in the cache");
		
		// True when the server returned a user name. The cache is written before this check, so it
		// is written even when the name is null.
		return (userName != null);
	}
	
	/**
	 * Same caching flow as getUserCredentials, keyed by a login name and password.
	 */
	public static boolean getUserByLogin(final String login, final String pwd) throws JsonManagerException, JSONException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
	
		UserCredentialsResponse userCredentialsResponse = 
				cmmsManager.getUserByLogin(login, pwd);
		userName = userCredentialsResponse.getUsername();
		password = userCredentialsResponse.getPassword();
		setDomainName(userCredentialsResponse.getDomain());
        cmmsManager.setCradentials(userName, password);
		if(context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
			prefs.putString("domain", userCredentialsResponse.getDomain());
		}
		Log.d(TAG, "Saved user name " + userName + " and password in the cache");
		
		return (userName != null);
	}

	/**
	 * Single-argument variant of the login lookup, with the same caching steps.
	 */
	public static boolean getUserByLogin(final String auth) throws JsonManagerException, JSONException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
	
		UserCredentialsResponse userCredentialsResponse = 
				cmmsManager.getUserByLogin(auth);
		userName = userCredentialsResponse.getUsername();
		password = userCredentialsResponse.getPassword();
		setDomainName(userCredentialsResponse.getDomain());
        cmmsManager.setCradentials(userName, password);
		if(context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
			prefs.putString("domain", userCredentialsResponse.getDomain());
		}
		Log.d(TAG, "Saved user name " + userName + " and password in the cache");
		
		return (userName != null);
	}
	
	/**
	 * Writes only the stored name, not the in-memory userName or the manager's credentials. The
	 * static value catches up the next time isInitialized re-reads prefs. Null or empty names, and
	 * calls before init, are ignored.
	 */
	public static void updateUserName(final String extUserName) {
		if (context != null) {
			if ((extUserName != null) && (!extUserName.equals(""))) {
				Log.d(TAG, "updateUserName: " + extUserName);
				prefs.putString("userName", extUserName);
			}
		} else {
			Log.d(TAG, "updateUserName error - no context");
		}
	}

	public static Boolean reassignDevice(String newPwd, String reassignByOtherDeviceToken) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// This is the placeholder check the account calls share: a null or "-" name means no
		// signup or credential lookup has completed.
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet");
		}
		// The new password is saved and applied before the server call, so it stays in place even
		// if reassignDevice throws. The method returns true whenever no exception is raised.
		password = newPwd;
		prefs.putString("password", password);
        cmmsManager.setCradentials(userName, password);
		cmmsManager.reassignDevice(mdp, reassignByOtherDeviceToken);
		return true;
	}

	public static CmmsApiLoginResponse login() throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet");
		}

        cmmsManager.setCradentials(userName, password);
		LoginResponse loginResponse = cmmsManager.login(mdp);
		Log.d(TAG, "Login successfuly");
		// The returned configuration version is kept in memory, on the manager and in prefs.
		// checkKeepAlive sends it, and init restores it.
		clientConfigurationVersion = loginResponse.getClientConfigurationVersion();
        cmmsManager.setClientConfigurationVersion(clientConfigurationVersion);
        if(context != null) {
           	prefs.putString("clientConfigurationVersion", clientConfigurationVersion);
        }

        // This conversion matches the ones in signup and getLoginResponseByJson; all three have to
        // change together if the public login type changes.
        List<CmmsApiResourceAllocation> cmmsApiResourceAllocations = new ArrayList<CmmsApiResourceAllocation>();
		List<ResourceAllocation> resourceAllocations = loginResponse.getResources();
		for (ResourceAllocation ra : resourceAllocations) {
			CmmsApiResourceAllocation resourceAlloc =
					new CmmsApiResourceAllocation(ra.getResourceType(), ra.getIp(), ra.getPort(),
							ra.getAllocationExpiration(), ra.getProtocol(), ra.getAttributes());
			cmmsApiResourceAllocations.add(resourceAlloc);
		}

		List<CmmsApiServiceDefinition> cmmsApiServiceDefinitions = new ArrayList<CmmsApiServiceDefinition>();
		List<ServiceDefinition> serviceDefinitions = loginResponse.getServices();
		for (ServiceDefinition sd : serviceDefinitions) {
			CmmsApiServiceDefinition serviceDef =
					new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes());
			cmmsApiServiceDefinitions.add(serviceDef);
		}
		CmmsApiBalanceInformation cmmsApiBalanceInfo = new CmmsApiBalanceInformation();
		Map<String, String> attributes = loginResponse.getAttributes();
		CmmsApiLoginResponse cmmsApiLoginResponse =
				new CmmsApiLoginResponse(
						cmmsApiResourceAllocations,
						cmmsApiServiceDefinitions,
						loginResponse.getNmr(),
						cmmsApiBalanceInfo,
						attributes,
						loginResponse.getVoipPolicyRules(),
						loginResponse.getOverrideVoipList(),
						loginResponse.getOverrideMobileList(),
						loginResponse.getOverrideSMSList(),
						loginResponse.getPrioritizedCodecs(),
						loginResponse.getAudioConfiguration()
				);
		return cmmsApiLoginResponse;
		}

	public static void updatePushToken(String pushToken) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		cmmsManager.updatePushToken(pushToken);
	}

	public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(
			boolean typeAll, List<CmmsApiRawAddressBookEntry> creationList, 
			List<CmmsApiRawAddressBookEntry> updateList,
			List<CmmsApiRawAddressBookEntry> deletionList) throws JsonManagerException {
		return checkAddressBookRecords(typeAll, creationList, updateList, deletionList, null);
	}
	public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(
			boolean typeAll, List<CmmsApiRawAddressBookEntry> creationList, 
			List<CmmsApiRawAddressBookEntry> updateList,
			List<CmmsApiRawAddressBookEntry> deletionList, String characterFilter) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		
		// A null filter falls back to the apostrophe, double-quote and slash characters. The value
		// is saved so getCharacterFilter can return it later.
		if (characterFilter == null) {
			characterFilter = "'\"/";
		}
		prefs.setCharacterFilter(characterFilter);
		
		// Null input lists become empty lists, so the request always carries three lists. Entries
		// are copied field by field.
		final List<RawAddressBookEntry> tlistCreate = new ArrayList<RawAddressBookEntry>();
		if (creationList != null) {
			for (CmmsApiRawAddressBookEntry tcmmsApiRawAddressBookEntry : creationList) {
				tlistCreate.add(new RawAddressBookEntry(tcmmsApiRawAddressBookEntry.getNativeEntryId(),
						tcmmsApiRawAddressBookEntry.getFirstName(), tcmmsApiRawAddressBookEntry.getLastName(),
						tcmmsApiRawAddressBookEntry.getMiddleName(), tcmmsApiRawAddressBookEntry.getEmailAddresses(),
						tcmmsApiRawAddressBookEntry.getPhoneNumbers()));
			}
		}

		final List<RawAddressBookEntry> tlistUpdate = new ArrayList<RawAddressBookEntry>();
		if (updateList != null) {
			for (CmmsApiRawAddressBookEntry tcmmsApiRawAddressBookEntry : updateList) {
				tlistUpdate.add(new RawAddressBookEntry(tcmmsApiRawAddressBookEntry.getNativeEntryId(),
						tcmmsApiRawAddressBookEntry.getFirstName(), tcmmsApiRawAddressBookEntry.getLastName(),
						tcmmsApiRawAddressBookEntry.getMiddleName(), tcmmsApiRawAddressBookEntry.getEmailAddresses(),
						tcmmsApiRawAddressBookEntry.getPhoneNumbers()));
			}
		}

		final List<RawAddressBookEntry> tlistDelete = new ArrayList<RawAddressBookEntry>();
		if (deletionList != null) {
			for (CmmsApiRawAddressBookEntry tcmmsApiRawAddressBookEntry : deletionList) {
				tlistDelete.add(new RawAddressBookEntry(tcmmsApiRawAddressBookEntry.getNativeEntryId(),
						tcmmsApiRawAddressBookEntry.getFirstName(), tcmmsApiRawAddressBookEntry.getLastName(),
						tcmmsApiRawAddressBookEntry.getMiddleName(), tcmmsApiRawAddressBookEntry.getEmailAddresses(),
						tcmmsApiRawAddressBookEntry.getPhoneNumbers()));
			}
		}

		AddressBookSyncRequest addressBookSyncRequest =	new AddressBookSyncRequest(tlistCreate, tlistUpdate, tlistDelete);

		AddressBookSyncResponse response =
				cmmsManager.checkAddressBookRecords(typeAll, addressBookSyncRequest);
		// The result is built only from the entries the response returns, each copied with its
		// block flags.
		List<ApplicationUserAddressBookEntry> applicationUserEntryList = response.getApplicationUserEntries();
		final List<CmmsApiApplicationUserAddressBookEntry> cmmsApiApplicationUserEntries = new ArrayList<CmmsApiApplicationUserAddressBookEntry>();
		for (ApplicationUserAddressBookEntry auae : applicationUserEntryList) {
			final CmmsApiApplicationUserAddressBookEntry tcmmsApiApplicationUserAddressBookEntry = new CmmsApiApplicationUserAddressBookEntry(
					auae.getNativeEntryId(), auae.getNativePhoneNumber(), auae.getE164PhoneNumber(),
					auae.isPrimaryNumber(), auae.getPrimaryPhoneNumber(), auae.getUserId(), auae.isBlockCall(),
					auae.isBlockChat());
			cmmsApiApplicationUserEntries.add(tcmmsApiApplicationUserAddressBookEntry);
		}

		CmmsApiAddressBookSyncResponse addressBookSyncResponse =
				new CmmsApiAddressBookSyncResponse(cmmsApiApplicationUserEntries);
		return addressBookSyncResponse;
	}

	public static void savePreferences(List<CmmsApiServiceDefinition> cmmsApiServiceDefinitionList) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// The list must not be null. Each definition is rebuilt from its type and attributes.
		final List<ServiceDefinition> tlistServiceDef = new ArrayList<ServiceDefinition>();
		for (CmmsApiServiceDefinition tcmmsApiServiceDefinition : cmmsApiServiceDefinitionList) {
			tlistServiceDef.add(new ServiceDefinition(tcmmsApiServiceDefinition.getServiceType(),
					tcmmsApiServiceDefinition.getAttributes()));
		}

		SavePreferencesRequest savePreferencesRequest = new SavePreferencesRequest(tlistServiceDef);
		cmmsManager.savePreferences(savePreferencesRequest);
	}

	public static CmmsApiBalanceInformation getBalance() throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// The internal balance is logged, then its eight fields are copied into the public type.
		BalanceInformation balanceInformation = cmmsManager.getBalance();
		Log.d(TAG, balanceInformation.toString());
		CmmsApiBalanceInformation cmmsApiBalanceInformation =
				new CmmsApiBalanceInformation(
						balanceInformation.getId(),
						balanceInformation.getBillingModel(),
						balanceInformation.getBalance(),
						balanceInformation.getExpiration(),
						balanceInformation.getDisplayName(),
						balanceInformation.getCode(),
						balanceInformation.getRechargeValue(),
						balanceInformation.getCurrency());
		return cmmsApiBalanceInformation;
	}

	public static CmmsApiBalanceInformation redeem(String redeemCode, String internalTransactionId) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// Converted exactly as in getBalance.
		BalanceInformation balanceInformation = cmmsManager.redeem(redeemCode, internalTransactionId);
		Log.d(TAG, balanceInformation.toString());
		CmmsApiBalanceInformation cmmsApiBalanceInformation =
				new CmmsApiBalanceInformation(
						balanceInformation.getId(),
						balanceInformation.getBillingModel(),						
						balanceInformation.getBalance(),
						balanceInformation.getExpiration(),
						balanceInformation.getDisplayName(),
						balanceInformation.getCode(),
						balanceInformation.getRechargeValue(),
						balanceInformation.getCurrency());
		return cmmsApiBalanceInformation;
	}

	public static void connectSocialNetwork(String socialNetworkType, String internalTransactionId) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		cmmsManager.connectSocialNetwork(socialNetworkType, internalTransactionId);
	}
	
	public static void disconnectSocialNetwork(String socialNetworkType) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		cmmsManager.disconnectSocialNetwork(socialNetworkType);
	}

	/**
	 * No signed-up check here. The identity is looked up by a transaction id of the kind
	 * connectSocialNetwork also takes.
	 */
	public static CmmsApiSocialIdentity socialNetworkConnectionCompleted(String internalTransactionId) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		SocialIdentity socialIdentity = cmmsManager.getSocialIdentity(internalTransactionId);
		Log.d(TAG, socialIdentity.toString());
		CmmsApiSocialIdentity cmmsApiSocialIdentity =
			new CmmsApiSocialIdentity(
					socialIdentity.getId(),
					socialIdentity.getType(),
					socialIdentity.getSocialId(),
					socialIdentity.getName(),
					socialIdentity.getEmail(),
					socialIdentity.getImageUrl());
		return cmmsApiSocialIdentity; 
	}

	public static SocialContactsResponse getSocialContacts(String socialNetworkType, String internalTransactionId) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		SocialContactsResponse socialContactsResponse = cmmsManager.getSocialContacts(socialNetworkType, internalTransactionId);
		Log.d(TAG, socialContactsResponse.toString());
		return socialContactsResponse;
	}
	
	/**
	 * Same as getSocialContacts, but asks for wantedContacts entries starting at startingIndex.
	 * Both numbers go to the manager unchecked.
	 */
	public static SocialContactsResponse getSocialContactsPaging(String socialNetworkType, String internalTransactionId, int wantedContacts, int startingIndex) throws JsonManagerException { 
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		SocialContactsResponse socialContactsResponse =
				cmmsManager.getSocialContactsPaging(socialNetworkType, internalTransactionId, wantedContacts, startingIndex);
		Log.d(TAG, socialContactsResponse.toString());
		return socialContactsResponse;
	}

	public static void saveSocialPrivacySettings(final String socialNetworkType, final CmmsApiSocialPrivacySettings socialPrivacySettings) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// Only visibility and the permission requirement are copied. A null settings object throws
		// a NullPointerException here.
		SocialPrivacySettings tsocialPrivacySettings = new SocialPrivacySettings(socialPrivacySettings.getVisibility(), socialPrivacySettings.getPermissionRequirement()); 
		cmmsManager.saveSocialPrivacySettings(socialNetworkType, tsocialPrivacySettings);
	}

	public static void requestPrivacyApproval(String applicationUserId, String socialId) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		cmmsManager.requestPrivacyApproval(applicationUserId, socialId);
	}

	public static void respondPrivacyRequest(String applicationUserId, String socialId, String privacyRequestorId) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		cmmsManager.respondPrivacyRequest(applicationUserId, socialId, privacyRequestorId);
	}

	public static CmmsApiAdditionalIdentity assignAdditionalIdentity(String authCode) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// Uses only the in-memory requestId, with no fallback to prefs as signup has, so
		// validation must run in the same process before this call.
		if ((requestId == null) || (authCode == null)) {
			throw new JsonManagerException("Validation is required before assigning an additional identity", SpecialType.AUTHENTICATE_ERROR);
		}
		AdditionalIdentity aditionalIdentity = cmmsManager.assignAdditionalIdentity(requestId, authCode);
		Log.d(TAG, aditionalIdentity.toString());
		CmmsApiAdditionalIdentity cmmsApiAdditionalIdentity =
			new CmmsApiAdditionalIdentity(
					aditionalIdentity.getId(), aditionalIdentity.getPhoneNumber());
		return cmmsApiAdditionalIdentity;
	}

	public static void unassignAdditionalIdentity(CmmsApiAdditionalIdentity tcmmsApiAdditionalIdentity) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// Only the identity's id goes to the server.
		cmmsManager.unassignAdditionalIdentity(tcmmsApiAdditionalIdentity.getId());
	}
	
	public static void unassignDevice() throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// Local credentials are reset only after the server call returns; if it throws, they stay
		// in place.
		cmmsManager.unassignDevice();
		clear();
	}

	public static void deactivateService() throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// Same reset as in unassignDevice, done after the server call completes.
		cmmsManager.deactivateService();
		clear();
	}

	/**
	 * Sets both statics back to the placeholder and, once init has run, the cached copies too.
	 * isInitialized then turns false and the account calls throw until a new signup or lookup. The
	 * manager's credentials and the saved domain are left as they were.
	 */
	private static void clear() {
		userName = "-";
		password = "-";
		if(context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
		}
		Log.d(TAG, "Saved user name " + userName + " and password " + password + " in the cache");
	}

	public static CmmsApiContactsRanking updateRanking(int oldRanking) throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		if ((userName == null) || (userName.equals("-"))) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// The old ranking goes to the server unchanged. Only the per-user rankings in the response
		// are kept, each with its user id, primary number and current ranking.
		List<SingleUserRanking> applicationUserRanksList = cmmsManager.updateRanking(oldRanking).getApplicationUserRankings();
		
		final List<CmmsApiSingleUserRanking> cmmsApiApplicationUserRankList = new ArrayList<CmmsApiSingleUserRanking>();
		for (SingleUserRanking sur : applicationUserRanksList) {
			final CmmsApiSingleUserRanking tcmmsApiSingleUserRanking =
					new CmmsApiSingleUserRanking(sur.getUserId(), sur.getPrimaryPhoneNumber(), sur.getCurrentRanking());
			cmmsApiApplicationUserRankList.add(tcmmsApiSingleUserRanking);
		}

		return new CmmsApiContactsRanking(cmmsApiApplicationUserRankList);
	}
	
	public static void performBlackListManipulation(List<CmmsApiBlackListManipulationInstruction> 
		cmmsApiBlackListManipulationInstructionList) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		final List<BlackListManipulationInstruction> tlistBLMI = new ArrayList<BlackListManipulationInstruction>();
		// Loops over an array copy and casts each element, so every element must be a
		// CmmsApiBlackListManipulationInstruction or a ClassCastException follows. No signed-up
		// check runs first.
		for (final Object o : cmmsApiBlackListManipulationInstructionList.toArray()) {
			final CmmsApiBlackListManipulationInstruction bmi = (CmmsApiBlackListManipulationInstruction) o;
			tlistBLMI.add(new BlackListManipulationInstruction(
					bmi.getUserId(), bmi.getPrimaryPhoneNumber(), bmi.isBlockCall(), bmi.isBlockChat(),
					bmi.getContactType(), bmi.getAlternativeIdentityPhoneNumber(), bmi.getSocialId(), bmi.getSocialType()));
		}
		
		BlackListManipulationList blist = new BlackListManipulationList(tlistBLMI);
		cmmsManager.performBlackListManipulation(blist);
	}

	public static List<CmmsApiBlackListManipulationInstruction> getBlackListStatus() throws JsonManagerException {
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		BlackListManipulationList blackListManipulationList = cmmsManager.getBlackListStatus();
		List<BlackListManipulationInstruction> instructionList = blackListManipulationList.getInstructions();
		
		final List<CmmsApiBlackListManipulationInstruction> result = new ArrayList<CmmsApiBlackListManipulationInstruction>();
		// The same copy-and-cast loop in the other direction builds a fresh public list.
		for (final Object o : instructionList.toArray()) {
			final BlackListManipulationInstruction blmi = (BlackListManipulationInstruction) o;
			final CmmsApiBlackListManipulationInstruction tcmmsApiBlackListManipulationInstruction =
					new CmmsApiBlackListManipulationInstruction(
							blmi.getUserId(), blmi.getPrimaryPhoneNumber(), blmi.isBlockCall(), blmi.isBlockChat(),
							blmi.getContactType(), blmi.getAlternativeIdentityPhoneNumber(), blmi.getSocialId(), blmi.getSocialType());
			result.add(tcmmsApiBlackListManipulationInstruction);
		}
		
		return result;
	}
	
	public static void socialStatusUpdate(String socialNetworkType, String statusUpdate, final String applicationName, String locationUrl) throws JsonManagerException {
            if (!checkForConnection()) {
        	throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
                }
            // All four values go to the manager without a signed-up check.
            cmmsManager.socialStatusUpdate(socialNetworkType, statusUpdate, applicationName, locationUrl);
        }

	public static String getLoginJsonObject() {
		// Before init there is no manager, and null is returned. Otherwise the result is whatever
		// getLastResponse holds.
		if (cmmsManager == null) {
			return null;
		}
		return cmmsManager.getLastResponse();
	}
	
	/**
	 * Rebuilds the public login type from saved JSON text, for example the text from
	 * getLoginJsonObject. It uses the same conversion as login but leaves credentials and the
	 * configuration version untouched.
	 */
	public static CmmsApiLoginResponse getLoginResponseByJson(String jsonObj) {
		try {
			LoginResponse loginResponse = new LoginResponse(new JSONObject(jsonObj));

	        List<CmmsApiResourceAllocation> cmmsApiResourceAllocations = new ArrayList<CmmsApiResourceAllocation>();
			List<ResourceAllocation> resourceAllocations = loginResponse.getResources();
			for (ResourceAllocation ra : resourceAllocations) {
				CmmsApiResourceAllocation resourceAlloc =
						new CmmsApiResourceAllocation(ra.getResourceType(), ra.getIp(), ra.getPort(),
								ra.getAllocationExpiration(), ra.getProtocol(), ra.getAttributes());
				cmmsApiResourceAllocations.add(resourceAlloc);
			}

			List<CmmsApiServiceDefinition> cmmsApiServiceDefinitions = new ArrayList<CmmsApiServiceDefinition>();
			List<ServiceDefinition> serviceDefinitions = loginResponse.getServices();
			for (ServiceDefinition sd : serviceDefinitions) {
				CmmsApiServiceDefinition serviceDef =
						new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes());
				cmmsApiServiceDefinitions.add(serviceDef);
			}
			CmmsApiBalanceInformation cmmsApiBalanceInfo = new CmmsApiBalanceInformation();
			Map<String, String> attributes = loginResponse.getAttributes();
			CmmsApiLoginResponse cmmsApiLoginResponse =
					new CmmsApiLoginResponse(
							cmmsApiResourceAllocations,
							cmmsApiServiceDefinitions,
							loginResponse.getNmr(),
							cmmsApiBalanceInfo,
							attributes,
							loginResponse.getVoipPolicyRules(),
							loginResponse.getOverrideVoipList(),
							loginResponse.getOverrideMobileList(),
							loginResponse.getOverrideSMSList(),
							loginResponse.getPrioritizedCodecs(),
							loginResponse.getAudioConfiguration()
					);
			return cmmsApiLoginResponse;
		} catch (JSONException e) {
			// Malformed JSON gives null rather than an exception, so callers must check the
			// result.
			return null;
		}
	}
}
