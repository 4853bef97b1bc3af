/*
 * Defines the events a server transaction reports: a matching CANCEL, or a failure to send.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a server transaction.
 */
public interface ServerTransactionCallbacks {

    /** A CANCEL matched this transaction. */
    void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo transportInfo);

    /**
     * A response could not be sent; error holds the cause.
     */
    void transportError(ServerTransaction transaction, Throwable error);
}
