/*
 * Delayed job that, when processed, sets its transaction to TERMINATED and removes it from
 * TransactionManager.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

public class RemoveTransactionJob extends MVTimerJob {
    Transaction transaction;

    public RemoveTransactionJob(Transaction transaction) {
        super(false, false);
        this.transaction = transaction;
    }

    public String toString() {
        if( isCancelled() ) return " canceled";
        return " remove after: "+leftoverTime();
    }

    public long process() {
        transaction.setState(TransactionState.TERMINATED, null);
        TransactionManager.removeTransaction(transaction);
        return 0;
    }
}
