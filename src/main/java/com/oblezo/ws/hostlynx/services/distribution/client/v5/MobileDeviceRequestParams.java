/*
 * Passed as the params of every v5 distribution call; its only constructor takes the user's unique
 * identifier and forwards it to the base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;

/**
 * The v5 device request parameters sent with every CMS call; all fields live in
 * BMobileDeviceRequestParams.
 */
public class MobileDeviceRequestParams extends BMobileDeviceRequestParams {

    public MobileDeviceRequestParams(String uniqueUserIdentifier) {
        super(uniqueUserIdentifier);
    }
}
