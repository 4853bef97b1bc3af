/*
 * Adds no fields or behaviour of its own; it only gives the base type a v4 name, with a
 * no-argument constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParamsWithUiInfo;

/**
 * The v4 form of the login request that carries UI information with the device request parameters.
 */
public class MobileDeviceRequestParamsWithUiInfo extends BMobileDeviceRequestParamsWithUiInfo {

    public MobileDeviceRequestParamsWithUiInfo() {
    }
}
