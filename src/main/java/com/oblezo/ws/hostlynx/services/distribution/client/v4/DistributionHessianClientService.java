/*
 * Declares the remote calls the client makes to the v4 CMS. Every method takes the device request
 * parameters first and returns a result wrapper of its own type.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

/**
 * Hessian distribution service of the v4 CMS, published as DistributionHessianClientServiceV4.
 * Every call carries the device request parameters, whose authorization and client tokens the
 * server checks; a stale authorization token is answered with AUTHORIZATION_REQUIRED and a fresh
 * one.
 */
public interface DistributionHessianClientService {

    ClientInfoResultWrapper getInfo(MobileDeviceRequestParams params);

    /**
     * combinedLogin and combinedLoginWithUiInfo return the same result type; only the parameter
     * type differs.
     */
    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params);

    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo params);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params);

    /**
     * The destination comes before the text; both are plain strings.
     */
    SmsResultWrapper sendSms(MobileDeviceRequestParams params, String destinationMsisdn, String text);

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams params, String calledUser);

    /**
     * Besides the parameters, it takes the query request and a flag saying whether the device
     * address book is full.
     */
    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams params, ApplicationUsersQueryRequest request, boolean deviceAddressBookIsFull);
}
