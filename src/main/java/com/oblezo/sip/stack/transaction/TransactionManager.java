/*
 * Keeps two static maps of live transactions, client and server, each keyed by transaction id and
 * guarded by synchronizing on the map itself. initialize() must run once before any other method,
 * because it creates both maps; until then every lookup would dereference null. It also copies
 * timer and header settings from SipConfiguration into the transaction classes. searchTransaction
 * sends responses to the client map and requests to the server map. addTransaction inserts only
 * when the id is absent. removeTransaction takes one transaction out, stops its jobs and notifies
 * an optional callback. CANCEL requests take their own path, which answers the CANCEL and forwards
 * it to the matching INVITE transaction.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Клас для управления и поиска транзакций.
 */
public class TransactionManager  {
    private final static Logger log   = LoggerFactory.getLogger("TransactionManager");
    private final static Logger logId = LoggerFactory.getLogger("tid");

    public static void initialize() {
        // Only clientTransactionsTable is checked, and it is never reset to null here, so a second
        // call always throws.
        if (clientTransactionsTable != null)
            throw new IllegalStateException("TransactionManager is already initialized");

        // создать таблицы транзакций
        clientTransactionsTable = new HashMap();
        serverTransactionsTable = new HashMap();
        // The values are copied once at this point. A configuration change made later is not seen
        // by the transaction classes.
        ServerInviteTransaction.setDefaultAckTimeoutInterval(SipConfiguration.getServerAckTimeout());
        ServerTransaction.setDefaultLiveAfterCompletedInterval(SipConfiguration.getServerLiveAfterCompleted());
        ServerTransaction.setDefaultLiveWithoutSendAnswerInterval(SipConfiguration.getServerLiveWithoutSendAnswer());
        ServerInviteTransaction.setDefaultLiveAfterConfirmedInterval(SipConfiguration.getServerLiveAfterConfirmed());
        ServerInviteTransaction.setDefaultFirstRetransmissionInterval(SipConfiguration.getServerFirstRetransmission());
        ServerInviteTransaction.setDefaultMaxRetransmissionInterval(SipConfiguration.getServerMaxRetransmission());
        ClientTransaction.setDefaultResponseTimeoutInterval(SipConfiguration.getClientResponseTimeout());
        ClientTransaction.setDefaultResponseTimeoutAfterTrying(SipConfiguration.getClientResponseTimeoutAfterTrying());
        ClientInviteTransaction.setDefaultResponseTimeoutAfterRinging(SipConfiguration.getClientResponseTimeoutAfterRinging());
        ClientTransaction.setDefaultLiveAfterCompletedInterval(SipConfiguration.getClientLiveAfterCompleted());
        ClientInviteTransaction.setDefaultInviteLiveAfterCompletedInterval(SipConfiguration.getClientInviteLiveAfterCompleted());
        ClientTransaction.setDefaultFirstRetransmissionInterval(SipConfiguration.getClientFirstRetransmission());
        ClientTransaction.setDefaultMaxRetransmissionInterval(SipConfiguration.getClientMaxRetransmission());
        Transaction.setDefaultMaxForwards(SipConfiguration.getMaxForwards());
        Transaction.setUseAlwaisContentLength(SipConfiguration.getUseAlwaysContentLength());

        // The values are read back from the transaction classes rather than from configuration, so
        // the log shows what the classes actually hold.
        if (log.isDebugEnabled()) {
            log.debug("SIT: default ack timeout="       + ServerInviteTransaction.getDefaultAckTimeoutInterval());
            log.debug("ST:  default live after completed=" + ServerTransaction.getDefaultLiveAfterCompletedInterval());
            log.debug("ST:  default live without send answer=" + ServerTransaction.getDefaultLiveWithoutSendAnswerInterval());
            log.debug("SIT: default live after confirmed="
                    + ServerInviteTransaction.getDefaultLiveAfterConfirmedInterval());
            log.debug("SIT: default 1st retransmission="
                    + ServerInviteTransaction.getDefaultFirstRetransmissionInterval());
            log.debug("SIT: default max retransmission="
                    + ServerInviteTransaction.getDefaultMaxRetransmissionInterval());
            log.debug("CT:  default response timeout="  + ClientTransaction.getDefaultResponseTimeoutInterval());
            log.debug("CT:  default response timeout after trying="
                    + ClientTransaction.getDefaultResponseTimeoutAfterTrying());
            log.debug("CIT: default response timeout after ringing="
                    + ClientInviteTransaction.getDefaultResponseTimeoutAfterRinging());
            log
                    .debug("CT:  default live after completed="
                            + ClientTransaction.getDefaultLiveAfterCompletedInterval());
            log.debug("CIT: default invite live after completed="
                    + ClientInviteTransaction.getDefaultInviteLiveAfterCompletedInterval());
            log.debug("CT:  default 1st retransmission="
                    + ClientTransaction.getDefaultFirstRetransmissionInterval());
            log.debug("CT:  default max retransmission="
                    + ClientTransaction.getDefaultMaxRetransmissionInterval());
            log.debug("UseAlwaysContentLength=" + Transaction.getUseAlwaisContentLength());
        }

    }

    /**
     * Поиск транзакции
     */
    public static Transaction searchTransaction(SipMessage msg) throws SipException {
        // Responses are matched only against the client map, by an id built from the message.
        // Anything that is not a response is cast to SipRequest below.
        if (msg.isResponse()) {
            ClientTransactionId cti = ClientTransactionId.create(msg);
            if (logId.isDebugEnabled()) logId.debug("search transaction " + cti);
            synchronized (clientTransactionsTable) {
                return (Transaction) clientTransactionsTable.get(cti);
            }
        }
        SipRequest     request = (SipRequest) msg;
        ServerTransactionId sti     = ServerTransactionId.create(request);

        if (logId.isDebugEnabled()) logId.debug("search transaction " + sti);
        Transaction t;
        synchronized (serverTransactionsTable) {
            t = (Transaction) serverTransactionsTable.get(sti);
            // ACK in old format: retry search without to-tag
            if (t == null && request.getMethod().equals("ACK")) {
                if (sti.isOldFormat() && sti.hasToTag()) {
                    logId.debug("for ACK and old format: drop to-tag");
                    sti.setUseToTag(false);
                    t = (Transaction) serverTransactionsTable.get(sti);
                }
            }
        }
        // This line is not guarded by isDebugEnabled, but both messages are constant strings, so
        // nothing is built when debug is off.
        logId.debug(t != null ? "Transaction is found" : "Transaction is not found");
        return t;
    }

    /**
     * Добавление серверной транзакции CANCEL и отмена соответствующей
     * INVITE-транзакции (если транзакция уже есть в таблице, то запрос
     * передаётся ей).
     */
    public static void addCancelTransaction(SipRequest cancelRequest, TransportInfo cancelTI) throws SipException {
        ServerTransaction cancelTransaction = new ServerTransaction(cancelRequest, cancelTI, null);
        // If a CANCEL with an equal id is already in the table, the new object was never inserted
        // and is simply dropped. The request then goes to the existing transaction, so a
        // retransmitted CANCEL does not repeat the work below.
        Transaction existingTransaction = addTransaction(cancelTransaction);
        if (existingTransaction != null) {
            existingTransaction.incomingMessage(cancelRequest, cancelTI);
            return;
        }
        if (logId.isDebugEnabled())
            logId.debug("created new CANCEL transaction " + cancelTransaction);
        ServerTransactionId cti = (ServerTransactionId) cancelTransaction.getTransactionId();
        // The INVITE transaction's id is derived from the CANCEL's id. The lookup result is cast
        // to ServerInviteTransaction, so any other type stored under that id throws
        // ClassCastException.
        ServerTransactionId cancelingTi = cti.getModifiedToSearchCancelingTransaction();

        ServerInviteTransaction cancelingTransaction;
        synchronized (serverTransactionsTable)  {
            cancelingTransaction = (ServerInviteTransaction) serverTransactionsTable.get(cancelingTi);
        }
        // With no matching INVITE, the CANCEL is answered with 481, and nothing else is notified.
        if (cancelingTransaction == null) {
            // send 4xx response to CANCEL
            SipResponse canceledResponse =
                SipUtil.createResponse(cancelRequest, 481, "Transaction Does Not Exist", null);
            cancelTransaction.sendResponse(canceledResponse);
            if (logId.isDebugEnabled())
                logId.debug("canceling transaction not found, cancelingSti=" + cancelingTi + "\n" + "cancel Sti="
                        + cti);
        } else {
            // The check relies on enum declaration order: COMPLETED and every state declared after
            // it count as completed, while earlier states do not.
            boolean completed = cancelingTransaction.getState().ordinal() >= TransactionState.COMPLETED.ordinal();
            SipResponse cancelingResponse = cancelingTransaction.getResponse();
            // The 200 for the CANCEL reuses the To tag from the INVITE's response when one exists;
            // otherwise a null tag is passed.
            SipResponse canceledResponse =
                SipUtil.createResponse(cancelRequest, 200, "OK",
                        cancelingResponse != null ? cancelingResponse.getTo()
                                .getTag() : null);
            // The warning is added only when the INVITE is completed and has a response. For
            // example, after a 486 it reads "Response 486 already sent".
            if (completed && cancelingResponse != null) canceledResponse
                    .setWarning(new Warning(399, "Canceling transaction", "Response "
                            + cancelingResponse.getStatusCode() + " already sent"));
            // The CANCEL is answered before the INVITE transaction is told, so its 200 is sent
            // even if incomingCancel later throws.
            cancelTransaction.sendResponse(canceledResponse);
            if (logId.isDebugEnabled())
                logId.debug("canceling transaction found " + cancelingTi + " "
                        + (completed ? "completed" : "call incomingCancel"));
            // Only INVITE transactions that are not yet completed receive the cancel.
            if (!completed) cancelingTransaction.incomingCancel(cancelRequest, cancelTI);
        }
    }

    /**
     * Добавление транзакции в таблицу транзакций.
     * Если транзакция уже в таблице, то она будт возвращена exstingTransaction
     * Для транзакции устанавливается флаг "в таблице"
     */
    public static Transaction addTransaction(Transaction transaction) {
        TransactionId transactionId = transaction.getTransactionId();
        Transaction existingTransaction = null;
        // The lookup and the insert happen under a single lock. If two threads add equal ids, one
        // inserts and the other gets the winner back. A null return means this transaction was
        // added and flagged.
        if (transaction.isClientTransaction()) {
            synchronized (clientTransactionsTable) {
                existingTransaction = (Transaction) clientTransactionsTable.get(transactionId);
                if (existingTransaction == null) {
                    clientTransactionsTable.put(transactionId, transaction);
                    transaction.setInTransactionTable(true);
                }
            }
        } else {
            synchronized (serverTransactionsTable) {
                existingTransaction = (Transaction) serverTransactionsTable.get(transactionId);
                if (existingTransaction == null) {
                    serverTransactionsTable.put(transactionId, transaction);
                    transaction.setInTransactionTable(true);
                }
            }
        }
        // The log entry is written only for an actual insert, not when an existing transaction is
        // returned.
        if (log.isDebugEnabled() && existingTransaction == null) log.debug("Added transaction " +
                transaction.toString());
        return existingTransaction;
    }

    /**
     * Удаление транзакции из таблицы транзакций
     */
    public static void removeTransaction(Transaction transaction) {

        // A transaction not flagged as in a table is neither removed, cleaned nor reported.
        // Because the flag is cleared below, a second call for the same transaction does nothing
        // and the callback fires only once.
        if (!transaction.isInTransactionTable()) return;

        TransactionId id = transaction.getTransactionId();
        if (transaction.isClientTransaction()) {
            synchronized (clientTransactionsTable) {
                clientTransactionsTable.remove(id);
                transaction.setInTransactionTable(false);
            }
        } else {
            synchronized (serverTransactionsTable) {
                serverTransactionsTable.remove(id);
                transaction.setInTransactionTable(false);
            }
        }

        // завершить работа транзакции
        transaction.clean();

        // уведомить обработчик об удалении транзакции
        if (removeTransactionCallback != null) try {
            // Any Throwable from the callback, including Errors, is caught and logged so that
            // removal still completes.
            removeTransactionCallback.removeTransaction(transaction);
        }
        catch (Throwable t) {
            log.error("RemoveTransactionCallback error", t);
        }

        if (log.isDebugEnabled()) log.debug("removeTransaction(): " + transaction.toString(false));
    }

    /**
     * Удаление всех клиентских и/или серверных транзакций.
     * @param all_w_dialogs true — удалить клиентские транзакции
     * @param all_w_transactions true — удалить серверные транзакции
     */
    public static void removeTransactions(boolean all_w_dialogs, boolean all_w_transactions) {
        // Either map, both or neither may be cleared. Unlike removeTransaction, neither path
        // invokes the removal callback.
        if (all_w_dialogs) removeAllClientTransactions();
        if (all_w_transactions) removeAllServerTransactions();
    }

    /**
     * Удаление всех клиентских транзакций
     */
    static void removeAllClientTransactions() {
        // The whole loop runs under the map lock, so clean() on each transaction executes while
        // the lock is held. The flag is cleared before clean() here, and after it in the server
        // version; both end in the same state.
        synchronized (clientTransactionsTable) {
            for (Iterator i = clientTransactionsTable.values().iterator(); i.hasNext();) {
                Transaction transaction = (Transaction) i.next();
                if (transaction.isInTransactionTable()) {
                    transaction.setInTransactionTable(false);
                    transaction.clean();
                }
            }
            // The map is cleared in one step after the loop, which avoids removing entries while
            // iterating over values().
            clientTransactionsTable.clear();
        }
    }

    /**
     * Удаление всех серверных транзакций
     */
    static void removeAllServerTransactions() {
        // Same as the client path: every flagged transaction is cleaned and unflagged under the
        // lock, then the map is emptied without calling the callback.
        synchronized (serverTransactionsTable) {
            for (Iterator i = serverTransactionsTable.values().iterator(); i.hasNext();) {
                Transaction transaction = (Transaction) i.next();
                if (transaction.isInTransactionTable()) {
                    transaction.clean();
                    transaction.setInTransactionTable(false);
                }
            }
            serverTransactionsTable.clear();
        }
    }

    /**
     * Вывод на печать текущего состояния всех клиентских транзакций
     */
    public static String clientTransactionsTableToString() {
        // Each transaction is printed with full details, including its pending jobs, while the map
        // lock is held.
        StringBuffer buf = new StringBuffer();
        buf.append("~~~~~~~~~~~~~~~~~~~~ clientTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        synchronized (clientTransactionsTable) {
            for (Iterator i = clientTransactionsTable.values().iterator(); i.hasNext();) {
                Transaction t = (Transaction) i.next();
                buf.append(t);
                buf.append('\n');
            }
        }
        buf.append("~~~~~~~~~~~~~~~~~~~~ end of clientTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n\n");
        return buf.toString();
    }

    /**
     * Вывод на печать текущего состояния всех серверных транзакций
     */
    public static String serverTransactionsTableToString() {
        StringBuffer buf = new StringBuffer();
        buf.append("~~~~~~~~~~~~~~~~~~~~ serverTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        synchronized (serverTransactionsTable) {
            for (Iterator i = serverTransactionsTable.values().iterator(); i.hasNext();) {
                Transaction t = (Transaction) i.next();
                buf.append(t);
                buf.append('\n');
            }
        }
        buf.append("~~~~~~~~~~~~~~~~~~~~ end of serverTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        return buf.toString();
    }

    /**
     * Вывод на печать таблицы транзакций
     */
    public static String transactionsTableToString() {
        // The two maps are locked one after the other, not together, so the combined text is not a
        // single consistent snapshot of both.
        return clientTransactionsTableToString() + serverTransactionsTableToString();
    }

    /**
     * A null callback is allowed; removeTransaction checks for null before calling it.
     */
    public static void setRemoveTransactionCallback(RemoveTransactionCallback callback) {
        removeTransactionCallback = callback;
    }

    public static RemoveTransactionCallback getRemoveTransactionCallback() {
        return removeTransactionCallback;
    }

    /**
     * Both maps are public and hold raw types. Code elsewhere that touches them directly must lock
     * on the map, as these methods do, to stay consistent with them.
     */
    public static HashMap clientTransactionsTable;
    public static HashMap serverTransactionsTable;
    
    /**
     * Null means removals are not reported to anyone.
     */
    private static RemoveTransactionCallback removeTransactionCallback;

}
