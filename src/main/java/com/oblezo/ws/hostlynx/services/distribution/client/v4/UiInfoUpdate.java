/*
 * Declares nothing beyond a no-argument constructor; its fields come from BUiInfoUpdate.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;

/**
 * The v4 form of the content pages returned at login.
 */
public class UiInfoUpdate extends BUiInfoUpdate {

    public UiInfoUpdate() {
    }
}
