/*
 * Argument of combinedLoginWithUiInfo on the v5 service; it adds only a no-argument constructor to
 * the base type.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParamsWithUiInfo;

/**
 * The v5 form of the login request that carries UI information with the device request parameters.
 */
public class MobileDeviceRequestParamsWithUiInfo extends BMobileDeviceRequestParamsWithUiInfo {

    public MobileDeviceRequestParamsWithUiInfo() {
    }
}
