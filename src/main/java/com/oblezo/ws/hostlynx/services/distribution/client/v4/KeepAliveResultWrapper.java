/*
 * Gives the v4 name of the keep-alive result and adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

/**
 * The v4 keep-alive result; all fields live in BKeepAliveResultWrapper.
 */
public class KeepAliveResultWrapper extends BKeepAliveResultWrapper {

    public KeepAliveResultWrapper() {
    }
}
