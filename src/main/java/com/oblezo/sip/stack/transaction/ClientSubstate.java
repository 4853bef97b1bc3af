/*
 * Records which event last moved a client transaction, which is finer than its TransactionState.
 */
package com.oblezo.sip.stack.transaction;

/**
 * The event that brought a client transaction into its current state.
 */
public enum ClientSubstate {
    INIT,
    SEND_REQUEST,
    RECEIVE_1xx,
    RECEIVE_OK,
    RECEIVE_407,
    RECEIVE_NON_OK,
    BUILD_ACK_ERROR,
    TRANSPORT_ERROR,
    RESPONSE_TIMEOUT,
    PROCEEDING_TIMEOUT
}
