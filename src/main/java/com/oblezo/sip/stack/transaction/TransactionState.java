/*
 * Lists the transaction states, from CREATED to TERMINATED.
 */
package com.oblezo.sip.stack.transaction;

/**
 * States of a transaction (RFC 3261 section 17), in the order they are passed; callers compare
 * ordinals, so the order matters.
 */
public enum TransactionState {
    CREATED,
    TRYING,
    PROCEEDING,
    COMPLETED,
    CONFIRMED,
    TERMINATED
}
