/*
 * Runs a transaction's timeoutCallback on its own thread while holding the transaction's monitor.
 * Timeout handling therefore cannot run at the same time as other code synchronized on the same
 * transaction.
 */
package com.oblezo.sip.stack.transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a transaction's timeout handling off the timer thread, holding the transaction's lock as
 * its incomingMessage does.
 */
class TimeoutThread extends Thread {

    /**
     * Uses the same logger name, "Transaction", as the rest of the transaction layer.
     */
    private static final Logger log = LoggerFactory.getLogger("Transaction");

    Transaction transaction;

    TimeoutThread(Transaction transaction) {
        super("TransactionTimeoutThread");
        this.transaction = transaction;
    }

    @Override
    public void run() {
        try {
            // Takes the lock inside the try, so an exception thrown by the callback still releases
            // the monitor before it is logged.
            synchronized (transaction) {
                transaction.timeoutCallback();
            }
        } catch (Throwable t) {
            log.error("transaction timeout processing error", t);
        }
    }
}
