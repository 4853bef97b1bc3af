package com.ixlator.android.cmmsclient.data;

import android.os.Build;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.http.HttpManager;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.net.CookieManager;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class CmmsManager extends HttpManager{
	
	private final static String TAG="CmmsManager";

	private CookieManager cookie;

	/**
	 * Timeouts are in milliseconds; shortTimeout is used for quick lookups and longTimeout for
	 * heavier or slower operations.
	 */
	public int shortTimeout = 5000;
	public int longTimeout = 20000;
	
	public void setShortTimeout(int shortTimeout){
		this.shortTimeout = shortTimeout;
	}
	public int getShortTimeout(){
		return shortTimeout;
	}
	public void setLongTimeout(int longTimeout){
		this.longTimeout = longTimeout;
	}
	public int getLongTimeout(){
		return longTimeout;
	}
	/**
	 * Does nothing; callers pass the version per call to checkKeepAlive instead.
	 */
	public void setClientConfigurationVersion(String clientConfigurationVersion){}

	/**
	 * This method lists all available domains for this CMMS server.<br>
	 * If an acrive client model is required for the domain, the client model is returned as well.<br>
	 * Note that there is always one domain called "web" that does not have a client model.
	 * 
	 * @return The available domains.
	 * 
	 * @throws JsonManagerException
	 */
	public DomainListResponse getDomains() throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getDomains() CMMS API");
		requestGet(shortTimeout, getUrl().field("getDomains"));
		try{
			DomainListResponse domainListResponse = new DomainListResponse(getLastJsonObject());
			// getDomains, getDomainLanguages and both validation calls overwrite the stored
			// cookie; signup is the only call here that sends it back.
			cookie = getLastCookie();
			return domainListResponse;
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getDomains execution", e);
		}
	}

	/**
	 * This method retrieves the CMservices domain string by providing the mobile device number (MDN).<br>
	 * The domain string should be concatenated to the fixed domain.SIP address to build the CMservices server address.<br>
	 * In case that a domain is not assigned to the requesting MDN, the login sequence should continue by calling the getDomainLanguages method.<br>
	 * 
	 * @param mdn - the mobile device number
	 * @return The domain string.
	 * @throws JsonManagerException
	 */
	public DomainByMDNResponse getDomainByMDN(String mdn) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getDomainByMDN() CMMS API");
		// The MDN travels as a request header, not in the URL, and uses the long timeout.
		addHeader("mdn", mdn);
		requestGet(longTimeout, getUrl().field("getDomainByMDN"));
		try{
			return new DomainByMDNResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getDomainByMDN execution", e);
		}
	}

	/**
	 * This method retrieves the maximal client version that should be supported by the requesting client version.<br>
	 * In addition, a list of supported languages and their code follows.
	 * 
	 * @param domainName
	 * @param platform
	 * @return The available languages
	 * @throws JsonManagerException
	 */
	public DomainLanguagesResponse getDomainLanguages(String domainName, String platform) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getDomainLanguages() CMMS API");
		requestGet(shortTimeout, 
				getUrl()
					.field("getDomainLanguages")
					.value("domainName", domainName)
					.value("platform", platform));
		try{
			DomainLanguagesResponse domainLanguagesResponse = new DomainLanguagesResponse(getLastJsonObject());
			cookie = getLastCookie();
			return domainLanguagesResponse;
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getDomainLanguages execution", e);
		}
	}

	/**
	 * This method updates the associated identities addresses in the server,<br>
	 * gets the client current Application environment and Peer connectivity status.<br>
	 * 
	 * @param params The client current Application environment and Peer connectivity status
	 * @param clientConfigurationVersion The version of the client configuration resource
	 * 
	 * @return The Keep-alive response contains 2 properties - lastActivityResponse and lastLocationUpdateResponse 
	 * (both of which are JSON object presenting the last activity and location updates to the user).
	 * The keepAliveResponse will also contain the latest client configuration in the currentClientConfiguration attribute.
	 * In this case the clientConfigurationVersion parameter must be sent too. 
	 * It may contain the current version in the client’s possession or the oldest version. 
	 * If the server has a newer version, it will send it in the currentClientConfiguration attribute.
	 * 
	 * @throws JsonManagerException
	 */
	public KeepAliveResponse checkKeepAlive(MobileDeviceParams params, String clientConfigurationVersion) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing checkKeepAlive() CMMS API");
		setBody(params);
		// clientConfigurationVersion is sent on every keep-alive so the server can decide whether
		// to include a newer configuration.
		requestPut(shortTimeout, getExtendedUrl().field("keepAlive").value("clientConfigurationVersion", clientConfigurationVersion).addDomain());
		try{
			return new KeepAliveResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in checkKeepAlive parsing", e);
		}
	}

	/**
	 * This web service is invoked by the client to validate a user’s phone number via Active Directory (AD).<br>
	 * This WS supports different flavors of operations:<br>
	 * - For billing users that wish to be validated via their e-mail address:<br>
	 * passiveValidation should be used with parameters: mdn, countryCode, language, validationMethod(via email).<br>
	 * - For billing users that wish to be validated via SMS:<br>
	 * passiveValidation should be used with parameters: mdn, countryCode, language, validationMethod (via SMS).<br>
	 * - For billing users that wish to be validated via a call:<br>
	 * passiveValidation with parameters: mdn, countryCode, language, validationMethod (via Call), mobilePhoneNumber, emailAddress, passkey.
	 * - For prepaid users:<br> 
	 * passiveValidation with parameters: mdn, countryCode, language, validationMethod (prepaid), mobilePhoneNumber, emailAddress, passkey.
	 * 
	 * 
	 * @param userName
	 * @param phoneNumber the MDN in international format
	 * @param countryIsoCode
	 * @param dialingCountryCode
	 * @param passiveValidation 
	 * @param validationMethod can be one of the following:<br>
	 *  - BY_SMS - SMS message is sent to the user with the RFC3548 Base32 encoded validationRequestId and the client must call this web service.<br>
	 *  - BY_CALL - for a direct MDN the call list is queried to check if the user has previously dialed the MDN appended by a string.<br>
	 *  - PREPAID - this validation method uses the mobilePhoneNumber also used for registration as the validation channel.<br>
	 *  - BY_EMAIL - instead of using the standard AD validation emails, this feature sends an email containing a clickableer to the API that completes the validation.<br>
	 * @param mobilePhoneNumber
	 * @param emailAddress
	 * @param passKey
	 *
	 */
	public PhoneValidationResponse validateMobileNumber(String userName, String phoneNumber, String countryIsoCode, String dialingCountryCode, boolean passiveValidation, String validationMethod, String mobilePhoneNumber, String emailAddress, String passKey) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");
		try {
			requestGet(shortTimeout, getUrl()
										.field(userName)
										.addDeviceId()
										.field("validateMobileNumber")
										.value("phoneNumber", phoneNumber)
										.value("country", countryIsoCode)
										.value("language", dialingCountryCode)
										.value("passiveValidation", passiveValidation)
										.value("validationMethod", validationMethod)
										.value("mobilePhoneNumber", mobilePhoneNumber)
										.value("emailAddress", emailAddress)
										.value("passKey", passKey)
										.addDomain());
		} catch (Exception e) {
			// Any exception from the first request lands here, so the SDK level is logged to show
			// which branch follows.
			Log.d(TAG, "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
			// Retried only below Android 5.0 (Lollipop); on newer releases the failure goes to the
			// caller.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Log.d(TAG, "Trying to validate mobile number with English language");
				// The retry differs from the first request only in sending the fixed value
				// "English" as the language parameter instead of dialingCountryCode.
				requestGet(shortTimeout, getUrl()
						.field(userName)
						.addDeviceId()
						.field("validateMobileNumber")
						.value("phoneNumber", phoneNumber)
						.value("country", countryIsoCode)
						.value("language", "English")
						.value("passiveValidation", passiveValidation)
						.value("validationMethod", validationMethod)
						.value("mobilePhoneNumber", mobilePhoneNumber)
						.value("emailAddress", emailAddress)
						.value("passKey", passKey)
						.addDomain());
			} else {
				throw e;
			}
		}
		// Reached after a success or after the retry.
		try{
			PhoneValidationResponse phoneValidationResponse = new PhoneValidationResponse(getLastJsonObject());
			// The session cookie is kept only after the response parses, so a failed parse leaves
			// the previous cookie in place for signup.
			cookie = getLastCookie();
			return phoneValidationResponse;
		}catch(JSONException e){
			throw new JsonManagerException("Exception in validateMobileNumber execution", e);
		}
	}

	/**
	 * This method validates the user's credentials against the SBB CRM system.
	 * This method is invoked by the client to validate a SBB user's mobile number via MUP.
	 * 
	 * @param userName the user's user name
	 * @param phoneNumber the user's mobile number to validate
	 * @param email
	 * @param emailSuffix
	 * @param emailValidation
	 * @param recaptchaResponse
	 * @param password the password, URL-encoded before it is sent
	 */
	public PhoneValidationResponse validateMobileNumberSBB(String userName, String phoneNumber, String email, String emailSuffix, boolean emailValidation, String recaptchaResponse, String password) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing validateMobileNumberSBB() CMMS API");
		// If encoding fails, the raw password is sent as is rather than aborting the request.
		String passwordEncoded = password;
		try{
			// URL-encodes the password before it goes into the query, e.g. "a b&c" becomes
			// "a+b%26c".
			passwordEncoded = URLEncoder.encode(password, "UTF-8");		
		} catch (Exception e) {
			Log.d(TAG, "oops; " + e.getMessage());
		}
		requestGet(shortTimeout, getUrl()
				.field(userName)
				.addDeviceId()
				.field("validateMobileNumberSbb")
				.value("phoneNumber", phoneNumber)
				.value("country", email)
				.value("language", emailSuffix)
				.value("passiveValidation", emailValidation)
				.value("validationMethod", recaptchaResponse)
				.value("password", passwordEncoded)
				.addDomain());
		try{
			PhoneValidationResponse phoneValidationResponse = new PhoneValidationResponse(getLastJsonObject());
			cookie = getLastCookie();
			return phoneValidationResponse;
		}catch(JSONException e){
			throw new JsonManagerException("Exception in validateMobileNumberSBB execution", e);
		}
	}

	/**
	 * This method updates the user device specs and creates an association between the user device and the web preferences.<br>
	 * This method will be used to update existing devices creating new users or associating devices with user accounts in case where the user is using both web and mobile clients.<br>
	 * 
	 * @param validationRequestId
	 * @param validationCode
	 * @param mobileDeviceParams
	 * @return
	 */

	public SignupResponse signup(String validationRequestId, String validationCode, MobileDeviceParams mobileDeviceParams) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing signup() CMMS API");
		setBody(mobileDeviceParams);
		// Sends the cookie kept from the most recent getDomains, getDomainLanguages or validation
		// call, so one of them must run first; if none has run, the field is still null.
		setCookie(cookie);
		requestPost(longTimeout, 
				 	getUrl()
				 		.field("-")
				 		.addDeviceId()
				 		.value("validationRequestId", validationRequestId)
				 		.value("validationCode", validationCode)
				 		.addDomain());
		try{
			return new SignupResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in SignupResponse parsing", e);
		}
	}
	
	
	/**
	 * This method is used for logging a user using the CMMS client to a CMservices session.<br>
	 * In addition, the client sends proper device distinctive IDs and client version that should be used for any subsequent operation.<br>
	 * The client can optionally specify the maximal number of identity objects that the server will respond with.<br>
	 * An MSISDN parameter may be sent for mobile devices (optional).<br>
	 * Optional parameters may be: MobileDeviceSpecs, deviceToken, externalDeviceIdType and clientConfigVersion.<br>
	 * 
	 * The MobileDeviceParams params must contain:
	 * - clientConfigVersion - The version of the client configuration resource
	 * - deviceToken - The Push Notification service (PNS) token which should be used for sending push notifications. 
	 * For Android this is a Google Cloud Messaging (GCM) registration ID and for iOS Apple Push Notification service (APNS) device token.
	 * - externalDeviceIdType - The device IDs are generated by the client itself. Possible values: ANDROID_DEVICE_ID, IOS_UDID, IMEI, MEID. 
	 * The default type will be the one relevant to the calling client, i.e. ANDROID, IOS or other, resulting in IMEI.
	 * - maxResultSize - client requests to get a login response with a limited number of identities. Default value is 20.
	 * - mdn - The mobile device number is an optional login field especially in the web client. For the mobile client it is the IMEI. 
	 * The number will be in the national format. In order to allow international phone numbers a country code prefix should be appended to the number. 
	 * The defined format is ‘{CountryISOCode}.{MDN}’
	 * - mobileDeviceSpecs - The mobileDeviceSpecs object describes the hardware and software name and version of the mobile device used to generate the deviceId.
	 * 
	 * @param mobileDeviceParams The description of the mobile device
	 * 
	 * @return
	 */
	public LoginResponse login(MobileDeviceParams mobileDeviceParams) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing login() CMMS API");
		setBody(mobileDeviceParams);
		requestPut(shortTimeout, getExtendedUrl().field("login").addDomain());
		try{
			return new LoginResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in LoginResponse parsing", e);
		}
	}

	/**
	 * Once updatePushToken is called and assuming the token is valid the deviceToken attribute in the data base will be updated with the value passed as a parameter.<br> 
	 * This call also updates the assignedTimeInSeconds attribute of the device to ensure future checkLicenseStatus will not fail.<br>
	 * 
	 * @param token	The token value (could be empty to remove the Push token) must be present
	 */
	public void updatePushToken(String token) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing updatePushToken() CMMS API");
		requestPut(shortTimeout, getExtendedUrl().field("push").value("token", token).addDomain());
		try{
			// The parsed object is discarded; the call is made only to detect a malformed or
			// missing response.
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("updatePushToken error", e);
		}
	}
	
	/**
	 * In order to support phone-device re-location a new client sends a login request with the same IMEI.<br>
	 * In order to re-assign a device to a new user, storing the old user's preference under the old user,<br>
	 * the old user has to call re-assign device method.<br>
	 * 
	 * @param deviceId The IMEI of the device we want to release. must be present.
	 */
	public void reassignDevice(MobileDeviceParams mobileDeviceParams, String deviceId) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing reassignDevice() CMMS API");
		setBody(mobileDeviceParams);
		setDeviceId(deviceId);
		requestPost(shortTimeout, getExtendedUrl().field("reassignDevice").addDomain());
		try{
			getLastJsonObject();
			// getLastJsonObject is called a second time here just for logging.
			Log.d(TAG, "--->>> Performing reassignDevice() res: " + getLastJsonObject());
		}catch(Throwable e){
			throw new JsonManagerException("reassignDevice error", e);
		}
	}
	
	/**
	 * Once savePreferences is called and assuming the data is valid<br>
	 * the client configuration data in the data base will be updated<br>
	 * with the data passed as a parameter.<br>
	 * 
	 * @param savePreferencesRequest the object to be serialized to JSON in the body.
	 */
	public void savePreferences(SavePreferencesRequest savePreferencesRequest) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing savePreferences() CMMS API");
		setBody(savePreferencesRequest);
		requestPost(shortTimeout, getExtendedUrl().field("preferences").addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("savePreferences error", e);
		}
	}

	/**
	 * This method receives a full or partial list of the users phone numbers and compares them to those in the CMservices db.<br>
	 * Thus, the client can obtain the existence of CMservices users in the list and their basic identities.<br>
	 * A full check is recommended once a day and partial check on other occassions.<br>
	 * 
	 * @param syncFullAddressBook - if true - all the sent addresses book entities will form the new collection of user records, if false - the addressBookSyncRecords are merged with the previous values.
	 * @param addressBookSyncRequest - The address book synchronization request to be serialized into JSON in body
	 * 
	 */
	public AddressBookSyncResponse checkAddressBookRecords(boolean syncFullAddressBook, AddressBookSyncRequest addressBookSyncRequest) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing checkAddressBookRecords() CMMS API");
		setBody(addressBookSyncRequest);
		requestPost(longTimeout, 
					getExtendedUrl()
				 		 .field("addressBook")
				 		 .value("clearPreviousValues", syncFullAddressBook)
				 		 .addDomain());
		try{
			return new AddressBookSyncResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in AddressBookSyncResponse parsing", e);
		}
	}

	/**
	 * Retrieves the user's balance information.
	 * 
	 * @throws JsonManagerException
	 */
	public BalanceInformation getBalance() throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getBalance() CMMS API");
		requestGet(longTimeout, getExtendedUrl().field("balance").addDomain());
		try{
			return new BalanceInformation(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getBalance execution", e);
		}
	}

	/**
	 * Redeems a flash voucher and returns the resulting balance information.
	 * 
	 * @param redeemType the redeem type
	 * @param voucherNumber the flash voucher number
	 * @throws JsonManagerException
	 */
	public BalanceInformation redeem(String redeemType, String voucherNumber) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing redeem() CMMS API");
		// JSONObject.quote escapes quotes and control characters, so a voucher number containing
		// '"' cannot break the hand-built JSON.
		String typePart = "\"type\":" + JSONObject.quote(redeemType);
		String voucherPart = "\"name\":\"flashVoucher\",\"value\":" + JSONObject.quote(voucherNumber);
		String attributesPart = "[{" + voucherPart + "}]";
		String content = typePart + ",\"redeemAttributes\":" + attributesPart;
		// The result has the form
		// {"type":T,"redeemAttributes":[{"name":"flashVoucher","value":V}]}, with one attribute
		// entry only.
		String body = "{" + content + "}";
		Log.d(TAG, "body: " + body);
		setBody(body);
		// Unlike most calls this URL gets no domain segment, and the user name is added through
		// addUserName.
		requestPost(longTimeout, getUrl().addUserName().field("redeem"));
		try{
			return new BalanceInformation(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in redeem execution", e);
		}
	}
	
	/**
	 * getSocialContacts populates the user’s social network contacts in CMservices ‘phonebook’ entries.<br>
	 * The client can then divide these contacts to groups of contact information<br>
	 * (such as Facebook, Google, LinkedIn, Twitter) according to the social network wanted.<br>
	 * The social network tokens for the different social networks<br>
	 * have to be obtained by the client after connecting to the specific networks.<br>
	 * 
	 * @param socialNetwork - the name of the social network - any of the following:<br>
	 * 		google_contact - CMservices supports retrieving contacts from a user’s Google+ social account.<br>
	 * 		FACEBOOK - CMservices supports retrieving contacts from a user’s Facebook social account.<br>
	 * 	    GOOGLEPLUS - CMservices supports retrieving contacts from a user’s Google account.<br>
	 * 		LINKEDIN - CMservices supports retrieving contacts from a user’s LinkedIn social account.<br>
	 * 		TWITTER - CMservices supports retrieving contacts from a user’s Twitter social account.<br>
	 * 		LINE - CMservices supports retrieving contacts from a user’s Line social account.<br>
	 * 		Wechat - CMservices supports retrieving contacts from a user’s Wechat social account.<br>
	 * 		GuoNet - CMservices supports retrieving contacts from a user’s GuoNet social account.<br>	   
	 * @param queryType - SOCIAL_CONTACTS - only the social network contacts.<br>
	 * 					  PHONE_BX_AND_SOCIAL_CONTACTS - contacts from social networks as well as from the phone book.<br>
	 */
	public SocialContactsResponse getSocialContacts(String socialNetwork, String queryType) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getSocialContacts() CMMS API");
		requestGet(longTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.field("contacts")
						.value("queryType", queryType)
						.addDomain());
		try{
			return new SocialContactsResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getSocialContacts execution", e);
		}
	}
	
	/**
	 * getSocialContactsPaging populates the user’s social network contacts in CMservices ‘phonebook’ entries.<br>
	 * The client can then divide these contacts to groups of contact information<br>
	 * (such as Facebook, Google, LinkedIn, Twitter) according to the social network wanted.<br>
	 * The social network tokens for the different social networks<br>
	 * have to be obtained by the client after connecting to the specific networks.<br>
	 * 
	 * @param socialNetwork - the name of the social network - any of the following:<br>
	 * 		google_contact - CMservices supports retrieving contacts from a user’s Google+ social account.<br>
	 * 		FACEBOOK - CMservices supports retrieving contacts from a user’s Facebook social account.<br>
	 * 	    GOOGLEPLUS - CMservices supports retrieving contacts from a user’s Google account.<br>
	 * 		LINKEDIN - CMservices supports retrieving contacts from a user’s LinkedIn social account.<br>
	 * 		TWITTER - CMservices supports retrieving contacts from a user’s Twitter social account.<br>
	 * 		LINE - CMservices supports retrieving contacts from a user’s Line social account.<br>
	 * 		Wechat - CMservices supports retrieving contacts from a user’s Wechat social account.<br>
	 * 		GuoNet - CMservices supports retrieving contacts from a user’s GuoNet social account.<br>	   
	 * @param queryType - SOCIAL_CONTACTS - only the social network contacts.<br>
	 * 					  PHONE_BX_AND_SOCIAL_CONTACTS - contacts from social networks as well as from the phone book.<br>
	 */
	public SocialContactsResponse getSocialContactsPaging(String socialNetwork, String queryType, int pageNumber, int numberOfItemsPerPage) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getSocialContactsPaging() CMMS API");
		requestGet(longTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.field("contactsPages")
						.value("queryType", queryType)
						.value("pageNumber", pageNumber)
						.value("numberOfItemsPerPage", numberOfItemsPerPage)
						.addDomain());
		try{
			return new SocialContactsResponse(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getSocialContactsPaging execution", e);
		}
	}
	
	/**
	 * The savePreferences method provides means to let CMservices users personalize their user<br>
	 * experience with communication-related tasks.<br>
	 * This feature is only supported for CMservices users.<br>
	 * @param socialNetwork
	 * @param socialPrivacySettings
	 * @throws JsonManagerException
	 */
	public void saveSocialPrivacySettings(String socialNetwork, SocialPrivacySettings socialPrivacySettings) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing saveSocialPrivacySettings() CMMS API");
		setBody(socialPrivacySettings);
		requestPost(shortTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.field("privacy")
						.field("settings")
						.addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("saveSocialPrivacySettings error", e);
		}
	}

	/**
	 * The requestPrivacyApproval method provides means to let CMservices users personalize their user<br>
	 * experience with communication-related tasks.<br>
	 * 
	 * @param socialNetwork
	 * @param socialId
	 * @throws JsonManagerException
	 */
	public void requestPrivacyApproval(String socialNetwork, String socialId) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing requestPrivacyApproval() CMMS API");
		requestPost(shortTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.field("privacy")
						.field("request")
						.field(socialId)
						.addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("requestPrivacyApproval error", e);
		}
	}

	/**
	 * The respondPrivacyRequest method provides means to let CMservices users personalize their user<br>
	 * experience with communication-related tasks.<br>
	 * 
	 * @param socialNetwork
	 * @param socialId
	 * @param privacyResponse
	 * @throws JsonManagerException
	 */
	public void respondPrivacyRequest(String socialNetwork, String socialId, String privacyResponse) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing respondPrivacyRequest() CMMS API");
		setBody(new PrivacyRequestApproval(privacyResponse));
		requestPut(shortTimeout, 
					getExtendedUrl()
						  .field("social")
						  .field(socialNetwork)
						  .field("privacy")
						  .field("request")
						  .field(socialId)
						  .addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("respondPrivacyRequest error", e);
		}
	}
	
	/**
	 * This method enables the client to connect to social network and holds 3 different steps for a given social network:<br>
	 * - Get the authorization URL<br>
	 * - Author the user<br>
	 * - Receive the token<br>
	 * The supported social networks will be returned from the getSupportedSocialNetworks command method sent to the CMservices server as part of the login request.<br>
	 * During authentication with the social network CMservices requires a minimal permission scope of the first name, last name and e-mail of the user.<br>
	 * 
	 * @param socialNetwork
	 * @param token
	 * @throws JsonManagerException
	 */
	public void connectSocialNetwork(String socialNetwork, String token) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing connectSocialNetwork() CMMS API");
		requestPost(longTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.value("accessToken", token)
						.addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("connectSocialNetwork response error", e);
		}
	}
	
	public void disconnectSocialNetwork(String socialNetwork) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing disconnectSocialNetwork() CMMS API");

		// No response is read, so only a failure inside requestDelete is reported.
		requestDelete(shortTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.addDomain());
	}

	public SocialIdentity getSocialIdentity(String socialNetwork) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getSocialIdentity() CMMS API");
		requestGet(shortTimeout,
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.addDomain());
		try{
			return new SocialIdentity(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getSocialIdentity execution", e);
		}
	}

	/**
	 * This method enables the client to assign a third Identity to the primary identity.<br>
	 * The secondary identity will not receive push notifications, and will not be listed by the getPeerCreditInfo() and getPeerByPhoneNumber() methods.<br>
	 * Thus calls from the secondary identities may be identified and addressed properly.<br>
	 * The secondary identity shall contain a phone number assigned to the end-user from the domain’s number pool.<br>
	 * For validating the relation between secondary and primary we will send a validation code to the secondary identity.<br>
	 * Once the user registers and receives the validation code he/she will be able to assign/release the second identity to the primary.<br>
	 * 
	 * @param validationCode This is the code that is sent to the secondary identity to prove their phone number is authentic<br>
	 * @param validationReference The reference that is sent to the secondary identity for matching the validation request
	 * @return AdditionalIdentity - The secondary allocated identity
	 */
	public AdditionalIdentity assignAdditionalIdentity(String validationCode, String validationReference) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing assignAdditionalIdentity() CMMS API");
		requestPost(longTimeout,
					getExtendedUrl()
						.field("identity")
						.value("validationRequestId", validationCode)
						.value("validationCode", validationReference)
						.addDomain());
		try{
			return new AdditionalIdentity(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in assignAdditionalIdentity parsing", e);
		}
	}
	
	/**
	 * This method enables the client to release a secondary identity from the primary identity.<br>
	 * This may be done either when the phone’s app is uninstalled, but the identity will remain in the server DB.<br>
	 * To release an identity, the identity ID must be presented explicitly.<br>
	 * The addionalIdentityId will be retrieved by the last login response.<br>
	 * 
	 * @param identityId The ID of the identity we wish to release - can be retrieved from the last login response
	 */
	public void unassignAdditionalIdentity(long identityId) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing unassignAdditionalIdentity() CMMS API");
		// No response body is parsed; success is assumed unless the request itself throws.
		requestDelete(longTimeout,
					  getExtendedUrl()
					      .field("identity")
					      .field(identityId)
					      .addDomain());
	}

	/**
	 * This method enables the client to release a device when the phone’s app is uninstalled, but the identity will remain in the server DB.<br>
	 * To release a device, the deviceID must be presented as part of the request header.<br>
	 */
	public void unassignDevice() throws JsonManagerException{
		Log.d(TAG, "--->>> Performing unassignDevice() CMMS API");
		requestDelete(longTimeout,
					  getExtendedUrl()
					      .addDomain());
	}

	/**
	 * This operation removes CMMS user from system
	 *
	 * @throws JsonManagerException
	 */
	public void deactivateService() throws JsonManagerException {
		Log.d(TAG, "--->>> Performing deactivateService() CMMS API");
		// The device id goes in as a value, not a path segment.
		requestDelete(longTimeout, getUrl().addUserName().addDeviceIdValue().addDomain());
	}
	
	/** 
	 * Update user’s contacts ranking.<br>
	 * When initializing a Skype login it is recommended to first sort all remote contacts based on their ranking information.<br>
	 * Ranking list is simply list of strings where each string represents a phone number in international form with ‘+’,<br>
	 * and is ranked by its design. First element is ranked as #1 (the higher the number, the lower the rank).<br>
	 * When uploading list of ranking numbers, a “total ranking” is set to the length of the list.<br>
	 * Any contact in CMMS application which is not located in ranking list after update is ranked above ranking list.<br>
	 * 
	 * @param currentRankingVersion - The current ranking version.<br>
	 * @throws JsonManagerException
	 */
	public ContactsRanking updateRanking(int currentRankingVersion) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing updateRanking() CMMS API");
		requestPut(longTimeout, 
					getExtendedUrl()
						 .field("ranking")
						 .value("currentRanking", currentRankingVersion)
				 		 .addDomain());
		try{
			return new ContactsRanking(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in ContactsRanking parsing", e);
		}
	}

	/**
	 * The client can submit a list of phone numbers to block/unblock them.<br>
	 * Clients should set their block list to receive and send requests.<br>
	 * If the results are partial, clients should repost the operation command of the failed peers.<br>
	 * Black List is a list of strings (i.e. the MDN of the user appended by his domain).
	 * For each identity specified in the request's operation list, the server will perform in the following fashion:
	 * - added indicates that the specified identity was added to the black list and the operation was successful.
	 * - failed indicates that the specified identity isn't valid/already blacklisted and the operation failed.
	 * - found a match indicates that the specified identity is already blacklisted and the operation was already applied.
	 * - removed indicates that the specified identity was removed from the black list and the operation was successful.
	 * - removed nothing indicates that the specified identity does not appear in the black list and the operation was successful.
	 * - suggestions indicates a list of proposed identities for an invalid identity specified in the requests.
	 * 
	 * @param blackListPeers  - The list of possible operation results for blacklisting
	 * @throws JsonManagerException
	 */
	public void performBlackListManipulation(BlackListManipulationList blackListPeers) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing performBlackListManipulation() CMMS API");
		setBody(blackListPeers);
		requestPut(shortTimeout, getExtendedUrl().field("blackList").addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("performBlackListManipulation error", e);
		}
	}
	
	/**
	 * getBlackListStatus() is use to retrieve the user's black list.<br>
	 * 
	 * @throws JsonManagerException
	 */
	public BlackListManipulationList getBlackListStatus() throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getBlackListStatus() CMMS API");
		requestGet(shortTimeout,
				   getExtendedUrl()
				   	 .field("blackList").addDomain());
		try{
			return new  BlackListManipulationList(getLastJsonObject());
		}catch(Throwable e){
			throw new JsonManagerException("Exception in getBlackListStatus execution", e);
		}
	}

	/**
	 * socialStatusUpdate() is used to post CMMS status updates on the users's social network accounts.<br>
	 * CMMS provides a macro replacement mechanism as detailed below that allows a status update to include other properties of the user's status (e.g. local time) as well as any information pertaining to the event of the user's status change (e.g. who called to the user).<br>
	 * Available macros are defined within the XML parameters file.<br>
	 * 
	 * @param socialNetwork - The social network name <br>
	 * @param status - The text to update the status of the user <br>
	 * @param corpsText - The corporate text to be used in case no status is posted <br> 
	 * @param statusSuffixes - list of optional status suffixes.<br>                           
	 * @throws JsonManagerException
	 */
	public void socialStatusUpdate(String socialNetwork, String status, String corpsText, String statusSuffixes) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing socialStatusUpdate() CMMS API");
		
		setBody(new SocialStatusUpdateRequest(status, corpsText, statusSuffixes));
		requestPost(longTimeout, 
					getExtendedUrl()
						.field("social")
						.field(socialNetwork)
						.field("status").addDomain());
		try{
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("socialStatusUpdate error", e);
		}
	}
	

	/**
	 * The getClientLanguageResource is used to perform download of the language pack of the "CMMS Client".<br>
	 * 
	 * @param domain The domain to be used in the filter.<br>
	 * @param languageCode The code used for language filtering.<br>
	 * @param platform The client platform.<br>
	 * @param mobileClientVersion The client version.<br>
	 * @param filePath the file path to save the resource file<br>
	 * @return the result wrapper, or null on error
	 */
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform, String mobileClientVersion, String filePath) {

		String d = domain;
		String l = languageCode;	
		try{
			// A null domain falls back to the manager's current domain.
			if (d == null)
				d = getDomain();
			
			// The legacy Java code "iw" for Hebrew is mapped to "he" before it is sent; the
			// comparison ignores case.
			if (l != null && l.equalsIgnoreCase("iw"))
				l = "he";
			
			setFilePath(filePath);
			
			// Setting expected response header tags
			setResponseHeaderTAG("X-language-version");
			setResponseHeaderTAG("X-language-code");
			
			// Uses a fixed 10 second timeout, not shortTimeout or longTimeout, and the base URL
			// rather than the API URL.
			requestGet(10000, getBaseUrl().field("ClientLanguageResourceServlet")
												.value("domain", d)
												.value("languageCode", l)
												.value("platform", platform)
												.value("version", mobileClientVersion));
			
			// Gathering expected CMMS headers
			ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();		
			result.setLanguageVerion(getResponseHeaderValue("X-language-version"));
			result.setLanguageCode(getResponseHeaderValue("X-language-code"));
			// Cleared after reading so the tags do not carry over into later requests.
			clearResponseHeaders();
			
			// Translating HTTP response code to failure reason
			LanguageResourceFailureReason failureReason = LanguageResourceFailureReason.findValue(getResponseCode());
			// Both NONE and NOT_MODIFIED count as success; NOT_MODIFIED means the client's
			// existing pack still applies.
			if(failureReason== LanguageResourceFailureReason.NONE || failureReason== LanguageResourceFailureReason.NOT_MODIFIED){
				result.setOperationResult(true);
			}
			result.setFailureReason(failureReason);
			
			return result;
		}catch(Throwable e){
			Log.e(TAG, "ERROR", e);
		}
		return null;
	}

	/**
	 * This method authenticates the client by the given authentication token.<br>
	 * It is necessary that the client passes the authentication token inside a valid SIP message body.<br>
	 * it returns the obtained call information about the call back call from the security perspective,<br>
	 * so even if malicious user tries to insert fake information or even authentication token alone -<br>
	 * the web service will not respond with the call information.<br>
	 * 
	 * @param mobileDeviceParams
	 * @param userName
	 * @param token
	 * @throws JsonManagerException
	 */
	public CallInfoResultWrapper getCallInfo(MobileDeviceParams mobileDeviceParams, String userName, String token) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getCallInfo() CMMS API");
		addHeader("userName", userName);
		setBody(mobileDeviceParams);
		requestPost(longTimeout,
					getUrl().field("getCallInfo")
						.value("token", token)
						.addDomain());
		try{
			return new CallInfoResultWrapper(getLastJsonObject());
		}catch(JSONException e){
			throw new JsonManagerException("Exception in getCallInfo execution", e);
		}
	}

	/**
	 * This command is used to send verification SMS to the client.
	 * 
	 * @param userName user name
	 * @param target possible values are : SmppRequest, PushRequest, EmailRequest
	 * @param message message to be send
	 * 
	 * @throws JsonManagerException
	 */
	public boolean sendSms(String userName, String target, String message) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing sendSms() CMMS API");
		addHeader("userName", userName);
		setBody(message);
		requestPost(longTimeout, getUrl().field(target).field("sendSMS").addDomain());
		try{
			// Only checks that the response parses; the method returns true whenever no exception
			// is thrown.
			getLastJsonObject();
		}catch(Throwable e){
			throw new JsonManagerException("Exception in sendSms execution", e);
		}
		return true;
	}
	

	/**
	 * This command is used to retrieve a popup notification for the user.
	 * 
	 * @param userName user name
	 * 
	 * @throws JsonManagerException
	 */
	public CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getPopup() CMMS API");
		addHeader("userName", userName);
		requestGet(longTimeout, getUrl().field("getPopup").addDomain());
		// No JSONException handling here, so any parse failure comes from the response constructor
		// itself.
		return new CmmsApiGetPopupResponse(getLastJsonObject());
	}

	/**
	 * This command is used for signing popup notification.
	 * 
	 * @param userName user name
	 * 
	 * @throws JsonManagerException
	 */
	public boolean signPopup(String userName) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing signPopup() CMMS API");
		addHeader("userName", userName);
		requestPost(longTimeout, getUrl().field("signPopup").addDomain());
		// Success means only that a JSON object was parsed; its content is not checked.
		return getLastJsonObject() != null;
	}
	

	/**
	 * This command is used to send client ready status to server.
	 * 
	 * @param userName user name
	 * @param clientType the type of the client
	 * 
	 * @throws JsonManagerException
	 */
	public boolean updateClientStatus(String userName, int clientType) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing updateClientStatus() CMMS API");
		addHeader("userName", userName);
		requestPost(longTimeout, getUrl().field(clientType).field("updateClientStatus").addDomain());
		// Any response code below 400, including 3xx, counts as success.
		return getResponseCode() < 400;
	}

	/**
	 * This command is used to retrieve client status from server.
	 * 
	 * @param userName user name
	 * 
	 * @throws JsonManagerException
	 */
	public int getClientStatus(String userName) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing getClientStatus() CMMS API");
		addHeader("userName", userName);
		requestGet(longTimeout, getUrl().field("getClientStatus").addDomain());
		int status = -1;
		
		try{
			// Returns -1 when the response lacks an integer "status" or cannot be parsed; every
			// error is swallowed.
			status = getLastJsonObject().getInt("status");
		}catch(Throwable e){}
		return status;
	}
	
	/**
	 * This command is used to retrieve user credentials ( like login/password pair) from the server.
	 * 
	 * @param imei  - device IMEI
	 * 
	 * @throws JsonManagerException, JSONException
	 */
	public UserCredentialsResponse getUserCredentials(String imei) throws JsonManagerException, JSONException{
		Log.d(TAG, "--->>> Performing getUserCredentials  () CMMS API");
		addHeader("imei", imei);
		requestGet(longTimeout, getUrl().field("getUserByImei"));
		// JSONException propagates to the caller unwrapped, as the throws clause declares.
		return new UserCredentialsResponse(getLastJsonObject());
	}
	

	/**
	 * This command is used to retrieve user credentials ( like login/password pair) from the server.
	 * 
	 * @param login  - user login
	 * 
	 * @throws JsonManagerException, JSONException
	 */
	public UserCredentialsResponse getUserByLogin(String login) throws JsonManagerException, JSONException{
		Log.d(TAG, "--->>> Performing getUserByLogin() CMMS API");
		addHeader("login", login);
 
		requestGet(longTimeout, getUrl().field("getUserByLogin"));
		return new UserCredentialsResponse(getLastJsonObject());
 	}
	

	/**
	 * This command is used to retrieve user credentials ( like login/password pair) from the server.
	 * 
	 * @param login  - user login
	 * @param password  - user password
	 * 
	 * @throws JsonManagerException, JSONException
	 */
	public UserCredentialsResponse getUserByLogin(String login, String password) throws JsonManagerException, JSONException{
		Log.d(TAG, "--->>> Performing getUserCredentials() CMMS API");
		addHeader("login", login);
		// The password is sent as a plain request header, unencoded, unlike
		// validateMobileNumberSBB.
		addHeader("password", password);
 
		requestGet(longTimeout, getUrl().field("getUserByLogin"));
		return new UserCredentialsResponse(getLastJsonObject());
 	}

	/**
	 * This command is used by application to send info to backend about location updates for user report and analyse information.
	 * 
	 * @throws JsonManagerException
	 */
	public String sendLocation(double latitude, double longitude, long timestamp) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing sendLocation() CMMS API");
		requestPost(shortTimeout,
					getUrl().addUserName()
							.field("location")
							.addDomain()
							.value("latitude", latitude)
							.value("longitude", longitude)
							.value("timestamp", timestamp));
		try{
			// Returns the raw response text instead of a parsed object.
			return getLastResponse();
		}catch(Throwable e){
			throw new JsonManagerException("Exception in sendLocation execution", e);
		}
	}

	/**
	 * This method allows a client to persists custom attributes which are user-specific rather than device-specific.<br>
	 * This method will be used with client type specific json strings defining valid structure.<br>
	 * 
	 * @param cmmsAttributes - The user’s custom attribute data
	 * 
	 * @throws JsonManagerException
	 */
	public void sendAttribute(CmmsAttributes cmmsAttributes) throws JsonManagerException{
		Log.d(TAG, "--->>> Performing sendAttribute() CMMS API");
		// The body is the JSON string from cmmsAttributes.toJson(); the response is not read.
		setBody(cmmsAttributes.toJson());
		requestPost(shortTimeout, getUrl().addUserName().field("attributes").addDomain());
		
	}
}
