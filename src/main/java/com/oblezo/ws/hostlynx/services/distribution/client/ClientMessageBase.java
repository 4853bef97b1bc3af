/*
 * Marks a queued CMS client message as Serializable and defines the kinds of message.
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import java.io.Serializable;

/**
 * Base of the messages the CMS queues for a client and delivers with the keep-alive result.
 */
public class ClientMessageBase implements Serializable {

    /**
     * Names the action the client is asked to take.
     */
    public enum ClientMessageBaseTypes {
        RELOAD_CONFIGURATION,
        SIGN_OFF,
        RESET_AND_LOGIN
    }
}
