/*
 * Records which event last moved a server transaction, including whether an ACK followed a 407 or
 * other non-OK response.
 */
package com.oblezo.sip.stack.transaction;

/**
 * The event that brought a server transaction into its current state.
 */
public enum ServerSubstate {
    RECEIVE_REQUEST,
    SEND_1xx,
    SEND_OK,
    SEND_407,
    SEND_NON_OK,
    SEND_407_ACK_RECV,
    SEND_NON_OK_ACK_RECV,
    RESPONSE_DID_NOT_SEND,
    ACK_TIMEOUT,
    TRANSPORT_ERROR
}
