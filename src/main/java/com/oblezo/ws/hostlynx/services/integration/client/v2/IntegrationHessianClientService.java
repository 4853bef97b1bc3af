/*
 * Every call takes the v6 distribution request params, so one v6 params object serves both the
 * distribution and the integration proxies.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

/**
 * Hessian integration service of the CMS, published as IntegrationHessianClientServiceV2: the
 * two-step user authentication, the activation of the device and the domains it may use.
 */
public interface IntegrationHessianClientService {

    AvailableDomainsResultWrapperV2 getAvailableDomainsV2(MobileDeviceRequestParams params);

    AuthenticateResultWrapper firstAuthenticate(String username, String password, String customerId, MobileDeviceRequestParams params);

    /**
     * The second step takes a key in place of the password.
     */
    AuthenticateResultWrapper secondAuthenticate(String username, String key, String customerId, MobileDeviceRequestParams params);

    /**
     * Domain comes first here, before the username and password, whereas
     * CmsManagerInterfaceV6.activateV2 takes it after the password.
     */
    ActivateResultWrapperV2 activateV2(String domain, String username, String password, String customerId, MobileDeviceRequestParams params);
}
