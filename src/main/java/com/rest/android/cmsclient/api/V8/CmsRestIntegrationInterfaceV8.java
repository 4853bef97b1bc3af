/*
 * Declares the operations a CMS Integration Services client offers, and every one of them returns
 * a result wrapper rather than declaring checked exceptions. setBaseUrl and setFilePath configure
 * the client for the requests that follow, so they come before the service calls they should
 * affect. Account calls (update, validate, the two-stage authenticate, push token, logout) and
 * service lifecycle calls (reset, deactivate, reactivate, uninstall, activate) sit beside lookups
 * for domains, language and number-manipulation resources, call info and static registrar
 * membership. Result types come from the v7 and v8 distribution client packages and the v2
 * integration client package, and the interface extends ManagerInterface.
 */
package com.rest.android.cmsclient.api.V8;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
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
import com.oblezo.ws.manager.ManagerInterface;

/**
 * Interface for the set of REST based services for the CMS Integration Services
 */
public interface CmsRestIntegrationInterfaceV8 extends ManagerInterface {


	/**
	 * Sets the base URL
	 */
	public void setBaseUrl(String baseUrl);

	/**
	 * Sets the file the next response's body is written to
	 */
	public void setFilePath(String filePath);

	/**
	 * Updates the user's data.
	 *
	 * @param userId          The user ID
	 * @param email           The user's e-mail address
	 * @param alternateNumber The user's contact number
	 * @return An UpdateUserResultWrapper
	 */
	public UpdateUserResultWrapper updateUserData(String userId, String email, String alternateNumber);

	/**
	 * Validates the given user.
	 *
	 * @param userId      The user ID
	 * @return A ValidateUserResultWrapper
	 */
	public ValidateUserResultWrapper validateUser(String userId);

	/**
	 * Performs the first half of a two-stage authentication.
	 *
	 * @return An AuthenticateResultWrapper
	 */
	public AuthenticateResultWrapper firstAuthenticate(String userId, String password, String name);

	/**
	 * Performs the second half of a two-stage authentication.
	 *
	 * @return An AuthenticateResultWrapper
	 */
	public AuthenticateResultWrapper secondAuthenticate(String userId, String name);

	/**
	 * Informs the CMS Integration Services that a device's push token has been updated.
	 *
	 * @param pushToken The device's new push token
	 * @param appName   The application the token is for
	 * @return The update push token result.
	 */
	public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName);

	/**
	 * Returns the list of available domains to the CMS Integration Services.
	 *
	 * @return Available Domains result
	 */
	public AvailableDomainsResultWrapperV2 getAvailableDomains();

	/**
	 * Logs out.
	 *
	 * @return The logout result
	 */
	public LogoutResultWrapper logout();

	/**
	 * Reset
	 *
	 * @return The reset Result
	 */
	public ReactivateServiceResultWrapper resetService(String userId);

	/**
	 * Deactivates the service.
	 *
	 * @return The Deactivate Result
	 */
	public DeactivateServiceResultWrapper deactivateService(String id);

	/**
	 * Reactivates the service.
	 *
	 * @return The Reactivate Result
	 */
	public ReactivateServiceResultWrapper reactivateService(String id);

	/**
	 * Returns the client language resource.
	 *
	 * @param serviceName The service name.
	 * @param language    Abbreviation for default locale.
	 * @param version     Build-version.
	 * @param platform    The platform
	 * @param device      The device
	 * @param model       The model
	 * @return The client language resource result.
	 */
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String serviceName, String language, String version, String platform, String device, String model);

	/**
	 * Returns the resources for local number manipulation.
	 * @param countryCode ISO 2 code.
	 * @param language Abbreviation for default locale.
	 * @param version Build-version.
	 * @param platform The platform
	 * @return The number manipulation resource result.
	 */
	public NumberManipulationResourceResultWrapper getNumberManipulationResource(String countryCode, String language, String version, String platform);

	/**
	 * Used for obtaining a call info object from the back end.
	 * @param context The context
	 * @param dialingCode The dialing code
	 * @param countryCode The country code
	 */
	public CallInfoResultWrapper getCallInfo(Context context, String dialingCode, String countryCode);

	/**
	 * Uninstalls the service for this device.
	 *
	 * @return The uninstall result
	 */
	public UninstallServiceResultWrapper uninstallServiceForDevice();

	/**
	 * Employ HLX's StaticRegistrar service to add a user as a recipient.
	 *
	 * @param registrarId   the id for the static registrar
	 * @param recipientName the name of the recipient to add
	 * @return
	 */
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String registrarId, String recipientName);

	/**
	 * Remove a user from HLX's StaticRegistrar service.
	 *
	 * @param registrarId   the id for the static registrar
	 * @param recipientName the name of the recipient to remove
	 * @return
	 */
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String registrarId, String recipientName);

	/**
	 * Activates this device using a one-time password.
	 *
	 * @param one_time_use_pwd
	 * @return
	 */
	public ActivateResultWrapperV3 activate (String one_time_use_pwd);

	/**
	 * Activation that sends the user name, user ID and e-mail along with the one-time password.
	 * Unlike activate, which takes only the password and returns ActivateResultWrapperV3 from the
	 * v8 package, it returns ActivateResultWrapperV2 from the v7 package, so callers handle a
	 * different result type depending on which one they use.
	 */
	public ActivateResultWrapperV2 activateV2(String username, String userId, String email, String one_time_use_pwd);
}
