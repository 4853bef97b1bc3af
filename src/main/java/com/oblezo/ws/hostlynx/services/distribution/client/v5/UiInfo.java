/*
 * A v5-named subclass of BUiInfo that declares nothing but a no-argument constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

/**
 * The v5 form of the UI information (language and content pages) asked for at login.
 */
public class UiInfo extends BUiInfo {

    public UiInfo() {
    }
}
