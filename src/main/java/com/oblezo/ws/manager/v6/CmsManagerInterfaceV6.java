/*
 * Extends the shared manager contract with integration calls that take plain arguments; none of
 * them takes request params, unlike the Hessian integration service.
 */
package com.oblezo.ws.manager.v6;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.ManagerInterface;

/**
 * The version 6 CMS manager: the common calls plus the integration services (two-step
 * authentication, activation, domains, language resources and the service life cycle).
 */
public interface CmsManagerInterfaceV6 extends ManagerInterface {

	AvailableDomainsResultWrapperV2 getAvailableDomains();

	AuthenticateResultWrapper firstAuthenticate(String username, String password, String customerId);

	/**
	 * Takes no password or key, unlike the service's secondAuthenticate, so the implementing
	 * manager must supply the key itself.
	 */
	AuthenticateResultWrapper secondAuthenticate(String username, String customerId);

	/**
	 * Domain comes after the password here, while IntegrationHessianClientService.activateV2 takes
	 * it first.
	 */
	ActivateResultWrapperV2 activateV2(String username, String password, String domain, String customerId);

	/**
	 * The only call that receives a base URL of its own, separate from the one given to init.
	 */
	ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode, String platform, String resourceVersion, String fullPath);

	UninstallServiceResultWrapper uninstallServiceForDevice();

	DeactivateServiceResultWrapper deactivateService(String customerId);

	ReactivateServiceResultWrapper reactivateService(String customerId);

	/**
	 * Returns the same wrapper type as reactivateService.
	 */
	ReactivateServiceResultWrapper resetService(String customerId);
}
