/*
 * Declares only the two login forms and keepAlive for a Hessian proxy of the v6 server, each
 * taking v6 request params.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

/**
 * Hessian distribution service of the v6 CMS, published as DistributionHessianClientServiceV6.
 * The client token of each call is derived from the user's credentials (see
 * CmsManagerV6.getAuthValue); a stale authorization token is answered with AUTHORIZATION_REQUIRED
 * and a fresh one.
 */
public interface DistributionHessianClientService {

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params);

    /**
     * Uses the v6 params type that carries UI information; the reply type matches combinedLogin.
     */
    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo params);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params);
}
