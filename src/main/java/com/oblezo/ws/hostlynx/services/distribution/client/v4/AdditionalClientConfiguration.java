/*
 * Gives the v4 name of the additional client configuration and adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;

/**
 * The v4 form of the additional client configuration (SIP account, field visibility, debug instructions).
 */
public class AdditionalClientConfiguration extends BAdditionalClientConfiguration {

    /**
     * Needs a public no-argument constructor so that deserializers can create it.
     */
    public AdditionalClientConfiguration() {
    }
}
