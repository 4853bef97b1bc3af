/*
 * Reply type of keepAlive on the v6 distribution service; it adds only an empty constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

/**
 * The v6 keep-alive result; all fields live in BKeepAliveResultWrapper.
 */
public class KeepAliveResultWrapper extends BKeepAliveResultWrapper {

    public KeepAliveResultWrapper() {
    }
}
