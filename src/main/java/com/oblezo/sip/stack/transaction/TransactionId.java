/*
 * Serves as the hash key for transactions, so each subclass must implement equals and hashCode
 * consistently.
 */
package com.oblezo.sip.stack.transaction;

/**
 * Key of a transaction in the TransactionManager tables; subclasses define which message fields
 * make two ids equal.
 */
public abstract class TransactionId {

    public abstract int hashCode();

    public abstract boolean equals(Object o);
}
