/*
 * Defines a callback that receives the error when an outgoing message could not be delivered.
 */
package com.oblezo.sip.stack.transport;

/**
 * Told when a message it sent could not be delivered.
 */
public interface TransportErrorInterface {

    void transportError(Throwable error);
}
