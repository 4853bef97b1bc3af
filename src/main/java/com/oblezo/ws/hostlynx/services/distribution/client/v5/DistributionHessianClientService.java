/*
 * Describes the calls a Hessian proxy can make on the v5 distribution server; every one takes the
 * v5 request params, and each returns a v5-specific result wrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

/**
 * Hessian distribution service of the v5 CMS, published as DistributionHessianClientServiceV5.
 * Every call carries the device request parameters, whose authorization and client tokens the
 * server checks; a stale authorization token is answered with AUTHORIZATION_REQUIRED and a fresh
 * one.
 */
public interface DistributionHessianClientService {

    /**
     * Signup passes the identifier separately from the params, even though the params are
     * themselves constructed from one.
     */
    SignupResultWrapper signup(String uniqueUserIdentifier, MobileDeviceRequestParams params);

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params);

    /**
     * Same login as combinedLogin, but with the params form that also carries UI information.
     */
    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo params);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params);

    SmsResultWrapper sendSms(MobileDeviceRequestParams params, String phoneNumber, String text);

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams params, String phoneNumber);

    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams params, ApplicationUsersQueryRequest query, boolean deviceAddressBookIsFull);
}
