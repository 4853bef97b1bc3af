/*
 * Routes each client call to the manager singleton that matches the protocol version chosen
 * through setCMSVersion, so callers use one static API whatever server version they talk to. The
 * version is shared static state: setCMSVersion has to run before init,
 * setInstance(ManagerInterface) or any other call, because each method switches on it, and a
 * switch on a null enum throws NullPointerException. init then records the base URL in memory and
 * in shared preferences, initializes the matching manager and marks the wrapper initialized. Most
 * calls pass their arguments through and return the manager's result, and a version that a method
 * does not handle yields null or no action.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BLogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BStaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.NativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static state, so every caller in the process shares one version, one base URL and one
 * initialized flag.
 */
public class CmsWrapper
{
	/**
	 * Picks the backend for every dispatching method: version5 goes to the v5 CmsManager,
	 * version5JSON goes to the separate v5 CmsManagerV5, version6 goes to CmsManagerV6, and
	 * version7 and version8 go to the REST client managers.
	 */
	static public enum CMSVersion
	{
		version4,
		version5,
		version6,
		version7,
		version8,
		version5JSON
	};
	
	/**
	 * Log tag for the errors that the catch blocks record.
	 */
	static final String TAG = "CmsWrapper";
	/**
	 * Set true only as the last step of init, after the manager's init has returned, so it stays
	 * false if that call throws; nothing here sets it back to false.
	 */
	private static boolean m_initialized = false;
	/**
	 * Base URL from the last init; getClientLanguageResource passes it to the managers before
	 * version8, so they receive null if init has not run.
	 */
	private static String m_baseUrl = null;
	
	/**
	 * Null until setCMSVersion runs, and every switch below reads it, so an earlier call throws
	 * NullPointerException. Changing it after init sends later calls to a manager that this
	 * wrapper's init did not initialize.
	 */
	private static CMSVersion m_cmsVersion;

	public static void setCMSVersion(CMSVersion cmsVersion)
	{
		m_cmsVersion = cmsVersion;
	}
	
	/**
	 * Installs a v4 WsManagerInterface directly, whatever version is set, unlike the overload
	 * further down, which picks the manager class from the current version.
	 */
	public static void setInstance(com.oblezo.ws.manager.v4.WsManagerInterface wsManager)
	{
		com.oblezo.ws.manager.v4.WsManager.setInstance(wsManager);
	}

	/**
	 * Reports true once any init call has completed.
	 */
	public static boolean isInitialized()
	{
		return m_initialized;
	}
	
	
	/**
	 * Stores the URL under the key "URL" in the private "CMS" preferences; commit writes
	 * synchronously, so the value is persisted before init goes on to the manager.
	 */
	private static void saveBaseUrl(Context context, String baseUrl)
	{
		SharedPreferences prefs = context.getSharedPreferences("CMS", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("URL", baseUrl);
		editor.commit();
	}
	
	/**
	 * Reads back what saveBaseUrl stored, or null if nothing has been saved in the "CMS"
	 * preferences.
	 */
	private static String getUrlFromPrefs(Context context)
	{	
		SharedPreferences prefs = context.getSharedPreferences("CMS", Context.MODE_PRIVATE); 		
		return prefs.getString("URL",null);
	}
	
	
	/**
	 * Delegates with provider -1; only the version6, version7 and version8 managers receive the
	 * provider.
	 */
	public static void init(String baseUrl, String phoneNumber, Context context, String applicationId, List<String> gcmSenderId, boolean withProgressDialog)
	{
		init(baseUrl,phoneNumber, context, applicationId, gcmSenderId, withProgressDialog,-1);
	}
	
	/**
	 * Only version6 and later also receive the sender ids, the progress-dialog flag and the
	 * provider; the older managers get the URL, phone number, context and application id alone.
	 */
	@SuppressWarnings("incomplete-switch")
	public static void init(String baseUrl, String phoneNumber, Context context, String applicationId, List<String> gcmSenderId, boolean withProgressDialog, int provider)
	{
		m_baseUrl = baseUrl;
		// Persisted before the switch, so the URL is saved even when the version is unset or the
		// manager's init throws.
		saveBaseUrl(context, m_baseUrl);
		// Each branch initializes only that version's manager.
		switch(m_cmsVersion)
		{
		case version4:
			com.oblezo.ws.manager.v4.WsManager.getInstance().init(baseUrl,phoneNumber, context, applicationId);
			break;
		case version5:
			com.oblezo.ws.manager.v5.CmsManager.getInstance().init(baseUrl,phoneNumber, context, applicationId);
			break;
		case version5JSON:
			com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().init(baseUrl,phoneNumber, context, applicationId);
			break;
		case version6:
			com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().init(baseUrl,phoneNumber, context, applicationId,gcmSenderId, withProgressDialog, provider);
			break;
		case version7:
			com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().init(baseUrl,phoneNumber, context, applicationId, gcmSenderId, withProgressDialog, provider);
			break;
		case version8:
			com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().init(baseUrl,phoneNumber, context, applicationId, gcmSenderId, withProgressDialog, provider);
			break;
		}
		m_initialized = true;
	}
	
	/**
	 * All six versions are handled, and the manager's result, including null, is returned as is.
	 */
	public static BTokenResultWrapper getToken()
	{
		BTokenResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().getToken();
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().getToken();
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().getToken();
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().getToken();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().getToken();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getToken();
			break;
		}
		// The return needs no cast here and cannot throw. Where a method below casts, a cast of null
		// never throws and the catch only turns a ClassCastException into a logged null.
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "getToken error "+e);
			return null;
		}
	}
	
	/**
	 * The type variable named SignupResultWrapper is inferred from the caller's target, so the
	 * cast here is unchecked and a mismatched result fails with ClassCastException only where the
	 * caller assigns it. Only version5 and version6 sign up; every other version returns null, and
	 * there is no catch.
	 */
	@SuppressWarnings("unchecked")
	public static <SignupResultWrapper> SignupResultWrapper signup(String phoneNumber)
	{
		Object result = null;
		switch(m_cmsVersion)
			{
			case version5:
				result = com.oblezo.ws.manager.v5.CmsManager.getInstance().signup(phoneNumber);
				break;
			case version6:
				result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().signup(phoneNumber);
				break;
			}
		return (SignupResultWrapper)result;
	}
	
	
	/**
	 * Dispatches to every version's combinedLogin and returns its result without a catch.
	 */
	public static BCombinedLoginResultWrapper combinedLogin()
	{
		BCombinedLoginResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().combinedLogin();
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().combinedLogin();
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().combinedLogin();
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().combinedLogin();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().combinedLogin();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().combinedLogin();
			break;
		}
		return result;
	}
	
	/**
	 * Only the manager for the current version receives the identifier.
	 */
	public static void setUniqueUserIdentifier(String UUID)
	{
		switch(m_cmsVersion)
		{
		case version4:
			com.oblezo.ws.manager.v4.WsManager.getInstance().setUniqueUserIdentifier(UUID);
			break;
		case version5:
			com.oblezo.ws.manager.v5.CmsManager.getInstance().setUniqueUserIdentifier(UUID);
			break;
		case version5JSON:
			com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().setUniqueUserIdentifier(UUID);
			break;
		case version6:
			com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().setUniqueUserIdentifier(UUID);
			break;
		case version7:
			com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().setUniqueUserIdentifier(UUID);
			break;
		case version8:
			com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().setUniqueUserIdentifier(UUID);
			break;
		}

	}
		
	/**
	 * Covers version4 through version7; with version8 the result stays null.
	 */
	public static com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper sendSms(String phoneNumber, String message)
	{
		com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().sendSms(phoneNumber, message);
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().sendSms(phoneNumber, message);
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().sendSms(phoneNumber, message);
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().sendSms(phoneNumber, message);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().sendSms(phoneNumber, message);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "sendSms error "+e);
			return null;
		}
	}
	
	/**
	 * Handles only version4, version5 and version6; version5JSON, version7 and version8 fall
	 * through with null.
	 */
	@SuppressWarnings("incomplete-switch")
	public static BTriggerCallbackResultWrapper triggerCallback(String destinationNum)
	{
		Object result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().triggerCallback(destinationNum);
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().triggerCallback(destinationNum);
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().triggerCallback(destinationNum);
			break;
		}
		try
		{
			return (BTriggerCallbackResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "triggerCallback error "+e);
			return null;
		}
	}
	
	/**
	 * Unlike the other dispatchers, a default case returns null at once, which in practice means
	 * version8. The list is passed on as given, and its entries can come from
	 * getNativeAddressBookEntryObject for the same version.
	 */
	public static BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCode, List<BNativeAddressBookEntry> nativeContactsList, boolean forceUpdate)
	{
		Object result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().queryApplicationUsers(countryCode, nativeContactsList, forceUpdate);
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().queryApplicationUsers(countryCode, nativeContactsList, forceUpdate);
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().queryApplicationUsers(countryCode, nativeContactsList, forceUpdate);
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().queryApplicationUsers(countryCode, nativeContactsList, forceUpdate);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().queryApplicationUsers(countryCode, nativeContactsList, forceUpdate);
			break;
		default:
			return null;
		}
		try
		{
			return (BApplicationUsersQueryResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "queryApplicationUsers error "+e);
			return null;
		}
	}

	/**
	 * Creates an empty entry whose class matches the version: version4 gets the v4 class, version5
	 * the v5 class, and version5JSON, version6 and version7 share the v6 class. version8 has no
	 * case and gets null.
	 */
	public static com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry getNativeAddressBookEntryObject()
	{
		BNativeAddressBookEntry result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = new NativeAddressBookEntry();
			break;
		case version5:
			result = new com.oblezo.ws.hostlynx.services.distribution.client.v5.NativeAddressBookEntry();
			break;
		case version5JSON:
			result = new com.oblezo.ws.hostlynx.services.distribution.client.v6.NativeAddressBookEntry();
			break;
		case version6:
			result = new com.oblezo.ws.hostlynx.services.distribution.client.v6.NativeAddressBookEntry();
			break;
		case version7:
			result = new com.oblezo.ws.hostlynx.services.distribution.client.v6.NativeAddressBookEntry();
			break;
		}
		
		return result;
	}
	
	/**
	 * Unlike the other getters, the catch yields a placeholder error with code "?" instead of
	 * null, so callers can always read something. A null from the manager is still returned as
	 * null.
	 */
	public static BCmsError getLastErrorFromCMS()
	{
		// All six versions have a case here.
		BCmsError result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result =  com.oblezo.ws.manager.v4.WsManager.getInstance().getLastErrorFromCMS();
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().getLastErrorFromCMS();
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().getLastErrorFromCMS();
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().getLastErrorFromCMS();
			break;
		case version7:
			result =  com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().getLastErrorFromCMS();
			break;
		case version8:
			result =  com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getLastErrorFromCMS();
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "getLastErrorFromCMS error "+e);
			return new BCmsError("?",null);
		}
	}
	
	/**
	 * Returns the active manager's value; the initial 0 remains only if no case matches, and every
	 * one of the six versions is listed.
	 */
	public static int getLoginMethod()
	{
		int result = 0;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().getLoginMethod();
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().getLoginMethod();
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().getLoginMethod();
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().getLoginMethod();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().getLoginMethod();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getLoginMethod();
			break;
		}
		return result;
	}
	
	/**
	 * Casts the manager to the interface that the current version's class accepts:
	 * CmsManagerInterface for version5, CmsManagerInterfaceV6 for version6,
	 * CmsRestIntegrationInterfaceV8 for version8, and CmsRestIntegrationInterfaceV7 for both
	 * version7 and version5JSON. Nothing catches these casts, so a manager of another type throws
	 * ClassCastException here.
	 */
	public static void setInstance(com.oblezo.ws.manager.ManagerInterface  manager)
	{
		switch(m_cmsVersion)
		{
		case version4:
			com.oblezo.ws.manager.v4.WsManager.setInstance(manager);
			break;
		case version5:
			com.oblezo.ws.manager.v5.CmsManager.setInstance((com.oblezo.ws.manager.v5.CmsManagerInterface)manager);
			break;
		case version5JSON:
			com.oblezo.ws.manager.v5.CmsManagerV5.setInstance((com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7)manager);
			break;
		case version6:
			com.oblezo.ws.manager.v6.CmsManagerV6.setInstance((com.oblezo.ws.manager.v6.CmsManagerInterfaceV6)manager);
			break;
		case version7:
			com.rest.android.cmsclient.api.V7.CmsManagerV7.setInstance((com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7)manager);
			break;
		case version8:
			com.rest.android.cmsclient.api.V8.CmsManagerV8.setInstance((com.rest.android.cmsclient.api.V8.CmsRestIntegrationInterfaceV8)manager);
			break;	
		}
	}
		
	/**
	 * All six versions are handled.
	 */
	public static BKeepAliveResultWrapper keepAlive()
	{
		BKeepAliveResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version4:
			result = com.oblezo.ws.manager.v4.WsManager.getInstance().keepAlive();
			break;
		case version5:
			result = com.oblezo.ws.manager.v5.CmsManager.getInstance().keepAlive();
			break;
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().keepAlive();
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().keepAlive();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().keepAlive();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().keepAlive();
			break;	
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "keepAlive error "+e);
			return null;
		}
	}
	
	/**
	 * Only version5JSON, version7 and version8 support logout; each manager's result is held as
	 * the v7 LogoutResultWrapper and cast to the base type on return.
	 */
	public static BLogoutResultWrapper logout()
	{
		LogoutResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().logout();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().logout();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().logout();
			break;	
		}
		try
		{
			return (BLogoutResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "logout error "+e);
			return null;
		}
	}
		
	/**
	 * Same three versions as logout; token and type are forwarded unchanged, and other versions
	 * return null.
	 */
	public static BUpdatePushTokenResultWrapper updatePushToken(String token, String type)
	{
		UpdatePushTokenResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().updatePushToken(token,type);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().updatePushToken(token,type);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().updatePushToken(token,type);
			break;	
		}
		try
		{
			return (BUpdatePushTokenResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "updatePushToken error "+e);
			return null;
		}
	}

	/**
	 * Only version5JSON, version7 and version8; the add and delete calls share the v7
	 * StaticRegistrarResultWrapper result type.
	 */
	public static BStaticRegistrarResultWrapper addUserToStaticRegistrar(String stationId,	String staticRegistrarId)
	{
		StaticRegistrarResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().addUserToStaticRegistrar(stationId,staticRegistrarId);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().addUserToStaticRegistrar(stationId,staticRegistrarId);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().addUserToStaticRegistrar(stationId,staticRegistrarId);
			break;	
		}
		try
		{
			return (BStaticRegistrarResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "addUserToStaticRegistrar error "+e);
			return null;
		}
	}

	/**
	 * Mirrors addUserToStaticRegistrar, with the same versions and argument order.
	 */
	public static BStaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String stationId,	String staticRegistrarId)
	{
		StaticRegistrarResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().deleteUserFromStaticRegistrar(stationId,staticRegistrarId);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().deleteUserFromStaticRegistrar(stationId,staticRegistrarId);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().deleteUserFromStaticRegistrar(stationId,staticRegistrarId);
			break;	
		}
		try
		{
			return (BStaticRegistrarResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "deleteUserFromStaticRegistrar error "+e);
			return null;
		}
	}
	
	/**
	 * Supported for version6, version7 and version8. This method and secondAuthenticate both log
	 * under "authenticate error", so the log line alone does not tell them apart.
	 */
	public static BAuthenticateResultWrapper firstAuthenticate(String userName, String password, String phoneModel)
	{
		BAuthenticateResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().firstAuthenticate(userName,password, phoneModel);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().firstAuthenticate(userName,password, phoneModel);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().firstAuthenticate(userName,password, phoneModel);
			break;	
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "authenticate error "+e);
			return null;
		}
	}
	
	/**
	 * Takes no phone model, unlike firstAuthenticate; supports the same three versions.
	 */
	public static BAuthenticateResultWrapper secondAuthenticate(String userName, String password)
	{
		BAuthenticateResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().secondAuthenticate(userName,password);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().secondAuthenticate(userName,password);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().secondAuthenticate(userName,password);
			break;	
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "authenticate error "+e);
			return null;
		}
	}

	/**
	 * Handles version6 to version8 only; the four strings go through in the given order.
	 */
	public static BActivateResultWrapperV2 activateV2(String code, String phone, String model, String defaultCountry)
	{
		BActivateResultWrapperV2 result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().activateV2(code,phone, model, defaultCountry);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().activateV2(code,phone, model, defaultCountry);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().activateV2(code,phone, model, defaultCountry);
			break;	
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "activateV2 error "+e);
			return null;
		}
	}

	/**
	 * Only version8 activates with a device key; every other version returns null.
	 */
	public static BActivateResultWrapperV3 activate(String devKey)
	{
		ActivateResultWrapperV3 result = null;
		switch(m_cmsVersion)
		{
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().activate(devKey);
			break;	
		}
		try
		{
			return (BActivateResultWrapperV3)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "activate error "+e);
			return null;
		}
	}

	/**
	 * Handles version6 to version8 only; other versions return null.
	 */
	public static AvailableDomainsResultWrapperV2 getAvailableDomains()
	{
		AvailableDomainsResultWrapperV2 result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().getAvailableDomains();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().getAvailableDomains();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getAvailableDomains();
			break;	
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "getAvailableDomains error "+e);
			return null;
		}

	}
	
	/**
	 * Sends the base URL that init stored (V8 uses the one its own init took). Called before init,
	 * the managers receive a null URL.
	 */
	public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String language, String version, String build, String model)
	{
		// Java's Locale has long reported Hebrew with the legacy code "iw", so that code becomes
		// "he" in any letter case; for example, "IW" becomes "he". A null language skips the check
		// and is forwarded as null.
		if (language!=null && language.equalsIgnoreCase("iw"))
		{
			language = "he";
		}
		
		// Typed as Object so that the different managers' results share one variable; the cast on
		// return fixes the type.
		Object result = null;
		switch(m_cmsVersion)
		{
		case version5JSON:
			result = com.oblezo.ws.manager.v5.CmsManagerV5.getInstance().getClientLanguageResource(m_baseUrl, domain, language, version, build, model);
			break;
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().getClientLanguageResource(m_baseUrl, domain, language, version, build, model);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().getClientLanguageResource(m_baseUrl, domain, language, version, build, model);
			break;
		case version8:
			// V8 reads (service name = domain, language, resource version, platform, device, model); the body goes to the file named
			com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().setFilePath(model);
			// The third argument is build and the fourth is version, the reverse of this method's
			// parameter order, and the last two are null. setFilePath has to run first because the
			// path is kept on the shared V8 singleton.
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getClientLanguageResource(domain, language, build, version, null, null);
			break;	
		}
		try
		{
			return (ClientLanguageResourceResultWrapper)result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "ClientLanguageResourceResultWrapper error "+e);
			return null;
		}
	}
	
	/**
	 * Only version8: the rules for the country and language of the default locale, written to
	 * filePath.
	 */
	public static NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version, String filePath)
	{
		NumberManipulationResourceResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version8:
			// Runs before the request so that its result is written to filePath; because the path
			// is kept on the V8 singleton, a later getClientLanguageResource call replaces it.
			com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().setFilePath(filePath);
			// With a default locale of en_US this sends country "US", language "en", the given
			// version and the fixed platform "Android".
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getNumberManipulationResource(Locale.getDefault().getCountry(),
					Locale.getDefault().getLanguage(), version, "Android");
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "NumberManipulationResourceResultWrapper error "+e);
			return null;
		}
	}
	
	/**
	 * Returns the same ReactivateServiceResultWrapper type as reactivateService but calls each
	 * manager's resetService; handles version6 to version8 only.
	 */
	public static ReactivateServiceResultWrapper resetService(String version)
	{
		ReactivateServiceResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().resetService(version);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().resetService(version);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().resetService(version);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "ReactivateServiceResultWrapper error "+e);
			return null;
		}
	}

	/**
	 * Handles version6 to version8 only; other versions yield null.
	 */
	public static ReactivateServiceResultWrapper reactivateService(String version)
	{
		ReactivateServiceResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().reactivateService(version);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().reactivateService(version);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().reactivateService(version);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "ReactivateServiceResultWrapper error "+e);
			return null;
		}
	}

	/**
	 * The record instance id is forwarded unchanged; handles version6 to version8 only.
	 */
	public static DeactivateServiceResultWrapper deactivateService(String recordInstanceId)
	{
		DeactivateServiceResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().deactivateService(recordInstanceId);
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().deactivateService(recordInstanceId);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().deactivateService(recordInstanceId);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "DeactivateServiceResultWrapper error "+e);
			return null;
		}
	}

	/**
	 * Handles version6 to version8; other versions return null.
	 */
	public static com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper uninstallServiceForDevice()
	{
		UninstallServiceResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version6:
			result = com.oblezo.ws.manager.v6.CmsManagerV6.getInstance().uninstallServiceForDevice();
			break;
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().uninstallServiceForDevice();
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().uninstallServiceForDevice();
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "UninstallServiceResultWrapper error "+e);
			return null;
		}
	}

	/**
	 * Only the REST managers for version7 and version8 provide call info, and the context goes to
	 * them along with the call id and name.
	 */
	public static com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper getCallInfo(Context context, String callid, String name)
	{
		CallInfoResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version7:
			result = com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().getCallInfo(context,callid, name);
			break;
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().getCallInfo(context,callid, name);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "CallInfoResultWrapper error "+e);
			return null;
		}
	}
	/**
	 * Only version8 validates a user by phone number; other versions return null.
	 */
	public static com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper validateUser(String phone)
	{
		ValidateUserResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().validateUser(phone);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "validateUser error "+e);
			return null;
		}
	}
	
	/**
	 * Only the version7 manager gets the flag; any other version, version8 included, leaves the
	 * call without effect.
	 */
	public static void setUseBase64Headers(boolean value)
	{
		switch(m_cmsVersion)
		{
		case version7:
			com.rest.android.cmsclient.api.V7.CmsManagerV7.getInstance().setUseBase64Headers(value);
			break;
		}
	}
	/**
	 * Only version8 updates user data; the three fields go through unchanged, and other versions
	 * return null.
	 */
	public static com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper updateUserData(String username, String email, String alternateNumber)
	{
		UpdateUserResultWrapper result = null;
		switch(m_cmsVersion)
		{
		case version8:
			result = com.rest.android.cmsclient.api.V8.CmsManagerV8.getInstance().updateUserData(username, email, alternateNumber);
			break;
		}
		try
		{
			return result;
		}
		catch(Exception e)
		{
			Log.e(TAG, "UpdateUserResultWrapper error "+e);
			return null;
		}
	}
}
