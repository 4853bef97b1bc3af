/*
 * A v4-named subclass with no additions; everything it holds is declared in BUiInfo.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

/**
 * The v4 form of the UI information (language and content pages) asked for at login.
 */
public class UiInfo extends BUiInfo {

    public UiInfo() {
    }
}
