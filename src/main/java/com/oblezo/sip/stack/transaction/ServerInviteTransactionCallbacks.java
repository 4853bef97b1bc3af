package com.oblezo.sip.stack.transaction;

/**
 * Events of an INVITE server transaction.
 */
public interface ServerInviteTransactionCallbacks extends ServerTransactionCallbacks {

    /** No ACK arrived for the final non-2xx response. */
    void ackTimeout(ServerInviteTransaction transaction);
}
