/*
 * Gives the v4 name of the configuration visibility and adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;

/**
 * The v4 form of the visibility of the provisioned SIP fields.
 */
public class ConfigurationVisibility extends BConfigurationVisibility {

    public ConfigurationVisibility() {
    }
}
