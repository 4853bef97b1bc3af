/*
 * Sets the contract the version-specific managers fulfil, so callers can switch versions behind
 * one type. Calls return the shared base result types. Failures are not thrown; they are read
 * afterwards through getLastErrorFromCMS.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.util.List;

/**
 * The calls every CMS manager offers, whatever its version and transport (Hessian or REST).
 * After each call getLastErrorFromCMS tells whether it succeeded (null) or why it failed.
 */
public interface ManagerInterface
{
	/**
	 * Every overload takes the server and token URLs; the longer ones add, in turn, a certificate
	 * list, a boolean option and a timeout.
	 */
	void init(String baseUrl, String tokenUrl, Context context, String versionBuild);

	void init(String baseUrl, String tokenUrl, Context context, String versionBuild, List<String> certificateList);

	void init(String baseUrl, String tokenUrl, Context context, String versionBuild, List<String> certificateList, boolean option);

	void init(String baseUrl, String tokenUrl, Context context, String versionBuild, List<String> certificateList, boolean option, int timeout);

	/**
	 * Every version returns the wrapper type from the v4 token base package.
	 */
	BTokenResultWrapper getToken();

	/**
	 * Signup's reply type is BaseSRW, not a distribution base wrapper like the other calls.
	 */
	BaseSRW signup(String identifier);

	BCombinedLoginResultWrapper combinedLogin();

	BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);

	BKeepAliveResultWrapper keepAlive();

	BSmsResultWrapper sendSms(String destination, String text);

	BTriggerCallbackResultWrapper triggerCallback(String destination);

	BApplicationUsersQueryResultWrapper queryApplicationUsers(String query, List<BNativeAddressBookEntry> addressBookEntries, boolean flag);

	/**
	 * Holds only the outcome of the most recent call, so read it right after the call whose
	 * outcome matters.
	 */
	BCmsError getLastErrorFromCMS();

	int getLoginMethod();

	void setUniqueUserIdentifier(String uniqueUserIdentifier);

	String getUniqueUserIdentifier();

	int getKeepAliveSecondsInterval();
}
