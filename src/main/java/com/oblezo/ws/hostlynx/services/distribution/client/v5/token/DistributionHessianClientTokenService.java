/*
 * Its one call takes no arguments and returns the v5 token wrapper from the same package.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5.token;

/**
 * Hessian token service of the v5 distribution server, published as
 * DistributionHessianClientTokenServiceV5. A new authorization token is asked for before the
 * login.
 */
public interface DistributionHessianClientTokenService {

    TokenResultWrapper getToken();
}
