/*
 * Carries no state of its own; every field and accessor comes from the base configuration class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

/**
 * The v4 form of the basic client configuration.
 */
public class SimplifiedBasicClientConfiguration extends BSimplifiedBasicClientConfiguration {

    public SimplifiedBasicClientConfiguration() {
    }
}
