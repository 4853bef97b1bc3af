/*
 * Defines the events a client transaction reports to its owner, from just before sending to its
 * final outcome.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a client transaction.
 */
public interface ClientTransactionCallbacks {

    /**
     * Called before the request is sent to the chosen address.
     *
     * @return false stops the sending
     */
    boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo transportInfo);

    /**
     * Receives each response matched to the transaction, along with the transport it arrived on.
     */
    void response(ClientTransaction transaction, SipResponse response, TransportInfo transportInfo);

    /** No response at all arrived in time. */
    void responseTimeout(ClientTransaction transaction);

    /** No final response arrived in time after a provisional one. */
    void proceedingTimeout(ClientTransaction transaction);

    /**
     * The request could not be delivered; error holds the cause.
     */
    void transportError(ClientTransaction transaction, Throwable error);
}
