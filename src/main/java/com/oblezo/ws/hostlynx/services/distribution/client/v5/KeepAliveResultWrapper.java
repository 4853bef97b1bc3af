/*
 * Answer to keepAlive on the v5 distribution service; a plain subclass with just a no-argument
 * constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

/**
 * The v5 keep-alive result; all fields live in BKeepAliveResultWrapper.
 */
public class KeepAliveResultWrapper extends BKeepAliveResultWrapper {

    public KeepAliveResultWrapper() {
    }
}
