/*
 * Gives the REST managers one contract: the shared manager calls plus integration, logout, push
 * token, static registrar and call info calls. The integration calls take plain arguments and no
 * request params, so a manager supplies those itself. setUseBase64Headers changes how credentials
 * travel on later calls.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.ManagerInterface;

/**
 * Interface for the set of REST based services of the CMS distribution and integration
 * services (the V5 JSON and V7 managers).
 */
public interface CmsRestIntegrationInterfaceV7 extends ManagerInterface {

	/**
	 * Performs the first half of a two-stage authentication.
	 */
	public AuthenticateResultWrapper firstAuthenticate(String userName, String password, String domainName);

	/**
	 * Performs the second half of a two-stage authentication, with the key stored at activation.
	 */
	public AuthenticateResultWrapper secondAuthenticate(String userName, String domainName);

	/**
	 * Activates this device for the user; the result carries the unique user identifier and the
	 * encryption key that later logins use.
	 */
	public ActivateResultWrapperV2 activateV2(String userName, String password, String domainName, String customerId);

	/**
	 * Takes no arguments, unlike the Hessian getAvailableDomainsV2, which needs the request
	 * params.
	 */
	public AvailableDomainsResultWrapperV2 getAvailableDomains();

	public UninstallServiceResultWrapper uninstallServiceForDevice();

	public DeactivateServiceResultWrapper deactivateService(String customerId);

	public ReactivateServiceResultWrapper reactivateService(String customerId);

	/**
	 * Reset replies with the same wrapper type as reactivate, so the two are told apart only by
	 * which call was made.
	 */
	public ReactivateServiceResultWrapper resetService(String customerId);

	/**
	 * All six strings come from the caller; this call takes a URL of its own alongside the one
	 * given to init.
	 */
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String url, String domain, String language, String platform, String version, String filePath);

	/**
	 * The reply carries fresh authorization and server tokens as well as the outcome, which
	 * LogoutResultWrapper reads from the JSON.
	 */
	public LogoutResultWrapper logout();

	/**
	 * The result has the same token, flag and reason fields as logout.
	 */
	public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName);

	/**
	 * Adding and deleting share StaticRegistrarResultWrapper, so its flag must be read in light of
	 * the call made.
	 */
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String domainName);

	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String domainName);

	/**
	 * The only call here that takes a Context and a token of its own from the caller.
	 */
	public CallInfoResultWrapper getCallInfo(Context context, String token, String userName);

	/**
	 * Whether the credentials headers are also sent base64 encoded.
	 */
	public void setUseBase64Headers(boolean useBase64Headers);
}
