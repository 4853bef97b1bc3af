/*
 * Unlike the v4 and v5 token services, getToken here is declared to return the base token wrapper
 * rather than a v6-specific type.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

/**
 * Hessian token service of the v6 distribution server, published as
 * DistributionHessianClientTokenServiceV6. A new authorization token is asked for before the
 * login.
 */
public interface DistributionHessianClientTokenService {

    BTokenResultWrapper getToken();
}
