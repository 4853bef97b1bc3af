/*
 * Defines the callback that TransactionManager calls when it drops a transaction.
 */
package com.oblezo.sip.stack.transaction;

/**
 * Told when TransactionManager drops a transaction from its tables.
 */
public interface RemoveTransactionCallback {

    void removeTransaction(Transaction transaction);
}
