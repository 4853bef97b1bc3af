/*
 * Gives the v4 name of the device information and adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceInfo;

/**
 * The v4 form of the device information sent with each request; all fields live in BMobileDeviceInfo.
 */
public class MobileDeviceInfo extends BMobileDeviceInfo {

    public MobileDeviceInfo() {
    }
}
