/*
 * Adds nothing to the base SIP configuration beyond a v4 type name and a no-argument constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

/**
 * The v4 form of the SIP account configuration handed out at login.
 */
public class SipConfiguration extends BSipConfiguration {

    public SipConfiguration() {
    }
}
