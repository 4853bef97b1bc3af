/*
 * Defines the single entry point through which the transports hand up every received SIP message.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * The part above the transports that takes every received message.
 */
public interface CoreInterface {

    void incomingMessage(SipMessage message, TransportInfo transportInfo);
}
