/*
 * Declares a single argument-free call whose reply is the v4 token wrapper defined alongside it.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

/**
 * Hessian token service of the v4 distribution server, published as
 * DistributionHessianClientTokenServiceV4. A new authorization token is asked for before the
 * login.
 */
public interface DistributionHessianClientTokenService {

    TokenResultWrapper getToken();
}
