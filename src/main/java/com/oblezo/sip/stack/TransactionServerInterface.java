/*
 * Unlike RequestServerInterface, the handler gets a server transaction already created for the
 * request and returns nothing.
 */
package com.oblezo.sip.stack;

import com.oblezo.sip.stack.transaction.ServerTransaction;

/**
 * A handler registered in UACore for a method: it gets the new server transaction of each
 * incoming request of that method that belongs to no dialog.
 */
public interface TransactionServerInterface {

    void incomingTransaction(ServerTransaction transaction);
}
