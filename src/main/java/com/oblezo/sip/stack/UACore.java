/*
 * Routes each SIP message given to incomingMessage to whoever owns it, and answers requests that
 * nobody claims. The constructor fills two method-keyed tables from SipConfiguration by
 * reflection: one transaction server per method, and an ordered array of request servers per
 * method. It then builds the Allow header from both tables. Routing goes in this order: an
 * existing transaction; a CANCEL to TransactionManager; an existing dialog in the dialogs map it
 * shares with DialogManager; request servers; then a new server transaction for the transaction
 * server. Orphan responses and ACKs are dropped, an orphan BYE gets 481, and anything else gets
 * 405 or 501. After any add or remove, buildAllowHeader must run again, or the header goes stale.
 */
package com.oblezo.sip.stack;

import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransactionId;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionId;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.CoreInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User-Agent core.
 *
 */
class UACore implements CoreInterface {

    private static final Logger log = LoggerFactory.getLogger("UACore");
    /**
     * Used only by doesKnowMethod, to choose between 405 and 501 for a request that no server
     * handles.
     */
    private static String[] knownMethod = new String[]{
        "INVITE",
        "ACK",
        "BYE",
        "OPTIONS",
        "REGISTER",
        "SUBSCRIBE",
        "NOTIFY",
        "INFO",
        "PRACK",
        "REFER"
    };
    /**
     * Replaced as a whole by buildAllowHeader and attached only to 405 responses; it reflects the
     * tables as of the last rebuild.
     */
    SipHeader allowHeader;
    /**
     * At most one transaction server per method name; addTransactionServer rejects a second one.
     */
    private Map<String, TransactionServerInterface> transactionServerTable =
            new HashMap<String, TransactionServerInterface>();
    /**
     * Each array holds request servers in registration order; arrays are replaced, never changed
     * in place.
     */
    private Map<String, RequestServerInterface[]> requestServerTable =
            new HashMap<String, RequestServerInterface[]>();
    /**
     * The same map object as DialogManager.dialogsTable, so dialogs registered there are visible
     * here; lookups lock on the map itself.
     */
    private Map dialogsTable;

    /**
     * Loads the configured transaction and request servers and builds the Allow header.
     */
    UACore() throws SipException {
        dialogsTable = DialogManager.dialogsTable;

        // Each configured entry is a string array: element 0 is a class name, the rest are method
        // names. For example {"x.Foo","INVITE","BYE"} registers one Foo instance for both methods
        // and logs "transaction server:x.Foo INVITE,BYE".
        for (int i = 0; i < SipConfiguration.getTransactionServerNumber(); i++) {
            String settings[] = SipConfiguration.getTransactionServer(i);
            TransactionServerInterface tsi;
            try {
                // Needs a no-argument constructor; the cast is inside the try, so a class of the
                // wrong type also ends up as "instantiation exception".
                tsi = (TransactionServerInterface) Class.forName(settings[0]).newInstance();
            } catch (ClassNotFoundException ex) {
                throw new SipException("class not found", ex);
            } catch (Throwable ex) {
                throw new SipException("instantiation exception", ex);
            }

            // The instance has already been created by now, so an entry with only a class name
            // still constructs its class before failing.
            if (settings.length <= 1) {
                throw new SipException("No methods set for transaction server:" + settings[0]);
            }

            StringBuffer key = new StringBuffer();
            for (int j = 1; j < settings.length; j++) {
                String method = settings[j];
                // A method already held by another transaction server throws here and aborts
                // construction of the whole core.
                addTransactionServer(method, tsi);
                // Puts a comma before every method except the first, so the log reads
                // "INVITE,BYE".
                key.append(j != 1 ? "," : "");
                key.append(method);
            }
            if (log.isInfoEnabled()) {
                log.info("transaction server:" + settings[0] + " " + key.toString());
            }
        }

        // Same entry layout as above, but several request servers may share a method; they are
        // appended in configuration order, which is the order incomingMessage later tries them.
        for (int i = 0; i < SipConfiguration.getRequestServerNumber(); i++) {
            String settings[] = SipConfiguration.getRequestServer(i);

            RequestServerInterface rsi;
            try {
                rsi = (RequestServerInterface) Class.forName(settings[0]).newInstance();
            } catch (ClassNotFoundException ex) {
                throw new SipException("class not found", ex);
            } catch (Throwable ex) {
                throw new SipException("instantiation exception", ex);
            }

            if (settings.length <= 1) {
                throw new SipException("No methods set for request server:" + settings[0]);
            }

            StringBuffer key = new StringBuffer();
            for (int j = 1; j < settings.length; j++) {
                String method = settings[j];
                addRequestServer(method, rsi);
                key.append(j != 1 ? "," : "");
                key.append(method);
            }
            if (log.isInfoEnabled()) {
                log.info("request server:" + settings[0] + " " + key.toString());
            }
        }

        // Runs once both tables are filled; later table changes rely on callers calling
        // buildAllowHeader again.
        buildAllowHeader();
    }

    /**
     * Add transaction server for Method type.
     *
     * @throws SipException exception
     */
    public void addTransactionServer(String method, TransactionServerInterface transactionServer) throws SipException {
        TransactionServerInterface old = transactionServerTable.get(method);
        if (old != null) {
            // The message names the class already registered, so a configuration clash can be
            // traced.
            throw new SipException(method + " is already associated with:" + old.getClass().getName());
        }
        transactionServerTable.put(method, transactionServer);
    }

    /**
     * Remove transaction server for Method type.
     */
    public void removeTransactionServer(String method) {
        transactionServerTable.remove(method);
    }

    /**
     * Add request server for Method type.
     *
     * @throws SipException exception
     */
    public void addRequestServer(String method, RequestServerInterface requestServer) throws SipException {
        // Copy-on-write: a new array one longer replaces the old one. An array that
        // incomingMessage is already iterating is never modified.
        RequestServerInterface[] rsis = requestServerTable.get(method);
        RequestServerInterface[] rsis_new;

        if (rsis == null) {
            rsis_new = new RequestServerInterface[]{requestServer};
        } else {
            rsis_new = new RequestServerInterface[rsis.length + 1];
            System.arraycopy(rsis, 0, rsis_new, 0, rsis.length);
            rsis_new[rsis.length] = requestServer;
        }
        requestServerTable.put(method, rsis_new);
    }

    /**
     * Remove request server for Method type.
     */
    public void removeRequestServer(String method) {
        // Drops every request server for the method at once, not just one.
        requestServerTable.remove(method);
    }

    /**
     * Build Allow header.
     */
    public void buildAllowHeader() {
        // Order follows HashMap key iteration, not registration order.
        StringBuffer sb = new StringBuffer();

        for (String method : transactionServerTable.keySet()) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append(method);

            // INVITE also brings ACK, CANCEL and BYE. Tables {INVITE} and {OPTIONS} give
            // "INVITE,ACK,CANCEL,BYE,OPTIONS", in some order. Names are not deduplicated, so a
            // method in both tables, or BYE registered alongside INVITE, appears twice.
            if (method.equals("INVITE")) {
                sb.append(",ACK,CANCEL,BYE");
            }
        }

        for (String method : requestServerTable.keySet()) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append(method);

            if (method.equals("INVITE")) {
                sb.append(",ACK,CANCEL,BYE");
            }
        }

        allowHeader = new SipHeader("Allow", sb.toString());
    }

    //------------------------------------------------- interface CoreInterface
    /**
     * Incoming SIP message.
     *
     * @param msg Sip Request or Response
     * @param transportInfo transport info
     */
    @Override
    public void incomingMessage(SipMessage msg, TransportInfo transportInfo) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("incoming message: " + msg.toShortString(false));
            }

            // Runs before any routing; if it throws, the catch at the end logs the error and no
            // response is sent.
            msg.messageCheck();

            // search transaction
            Transaction transaction = TransactionManager.searchTransaction(msg);
            // A matching transaction takes precedence over dialogs and servers, so retransmissions
            // and responses to sent requests stop here.
            if (transaction != null) // if transaction exist, tell it to incomingMessage
            {
                if (log.isTraceEnabled()) {
                    log.trace("call incomingMessage(), for transaction:" + transaction);
                }
                transaction.incomingMessage(msg, transportInfo);
                return;
            }

            // A CANCEL with no transaction of its own is handed to TransactionManager and never
            // reaches dialogs or servers.
            if (msg.isRequest() && ((SipRequest) msg).getMethod().equals("CANCEL")) {
                TransactionManager.addCancelTransaction((SipRequest) msg, transportInfo);
                return;
            }

            // search dialog
            DialogId dialogId = new DialogId(msg, true, Dialog.getIncomingRequestForking());
            AbstractDialog dialog = null;
            // The key is built from the message with the incoming-request forking setting; only
            // the lookup is locked, and the dialog's incomingMessage runs outside the lock.
            synchronized (dialogsTable) {
                dialog = (AbstractDialog) dialogsTable.get(dialogId);
            }
            if (dialog != null) // if dialog exist, tell it to incomingMessage
            {
                if (log.isTraceEnabled()) {
                    log.trace("call incomingMessage() for dialog:" + dialog);
                }
                dialog.incomingMessage(msg, transportInfo);
                return;
            }

            if (log.isTraceEnabled()) {
                log.trace("Dialog not found for incoming message, message dialogId=" + dialogId + "\n" + DialogManager.dialogsTableToString());
            }

            // A response here matched no transaction and no dialog, so it is dropped without
            // reply; trace level dumps both tables, otherwise a one-line warning is logged.
            if (msg.isResponse()) {
                if (log.isTraceEnabled()) {
                    StringBuffer b = new StringBuffer();
                    b.append("----- drop response, because there no transaction/dialog for it------\n");
                    b.append("Response:").append(msg.toString()).append("\n\n");
                    b.append("ClientTransactionId:").append(ClientTransactionId.create(msg)).append("  DialogId:").append(dialogId).append("\n\n");
                    b.append(TransactionManager.transactionsTableToString()).append('\n');
                    b.append(DialogManager.dialogsTableToString()).append('\n');

                    log.trace(b.toString());
                } else if (log.isWarnEnabled()) {
                    log.warn("drop response: " + msg.toShortString(true) + " because there no transaction/dialog for it.\n");
                }
                return;
            }


            // Only requests reach this point, because responses returned above.
            SipRequest request = (SipRequest) msg;

            // A BYE outside any dialog is answered with 481 here, so request or transaction
            // servers registered for BYE never see it.
            if (request.getMethod().equals("BYE")) {
                if (log.isDebugEnabled()) {
                    StringBuffer b = new StringBuffer();
                    b.append("----- send Call/Transaction Does Not Exist for BYE, because there no transaction/dialog for it------\n");
                    b.append("Request:").append(msg.toString()).append("\n\n");
                    b.append("ServerTransactionId:").append(ServerTransactionId.create(request)).append("  DialogId:").append(dialogId).append("\n\n");
                    b.append(TransactionManager.transactionsTableToString()).append("\n");
                    b.append(DialogManager.dialogsTableToString()).append('\n');

                    log.debug(b.toString());
                } else if (log.isWarnEnabled()) {
                    log.warn("send Call/Transaction Does Not Exist for BYE: " + msg.toShortString(true) + " because there no transaction/dialog for it.\n");
                }
                sendResponse(481, "Call/Transaction Does Not Exist", request, transportInfo);
                return;
            }

            // An orphan ACK is dropped silently, since SIP never answers an ACK.
            if (request.getMethod().equals("ACK")) {
                if (log.isDebugEnabled()) {
                    StringBuffer b = new StringBuffer();
                    b.append("----- drop the ACK, because there no transaction/dialog for it------\n");
                    b.append("Request:").append(msg.toString()).append("\n\n");
                    b.append("ServerTransactionId:").append(ServerTransactionId.create(request)).append("  DialogId:").append(dialogId).append("\n\n");
                    b.append(TransactionManager.transactionsTableToString()).append('\n');
                    b.append(DialogManager.dialogsTableToString()).append('\n');

                    log.debug(b.toString());
                } else if (log.isWarnEnabled()) {
                    log.warn("---- drop the ACK: " + msg.toShortString(true) + " because there no transaction/dialog for it.\n");
                }
                return;
            }

            // Servers are tried in registration order; the first one returning true consumes the
            // request, and no transaction is created for it. If all return false, the request
            // falls through to the transaction server.
            RequestServerInterface[] rsis = requestServerTable.get(request.getMethod());
            if (rsis != null) {
                for (int i = 0; i < rsis.length; i++) {
                    if (log.isDebugEnabled()) {
                        log.debug("incoming request for request-server, request:\n" + request.toString());
                    }
                    if (rsis[i].incomingRequest(request, transportInfo) == true) {
                        return;     // server extension found
                    } else if (log.isDebugEnabled()) {
                        log.debug("The request-server didn't process request:\n" + request.toString());
                    }
                }
            }

            TransactionServerInterface tsi = transactionServerTable.get(request.getMethod());
            if (tsi != null) {
                // Add transaction for this request
                ServerTransaction trx;
                // INVITE needs ServerInviteTransaction for its distinct state machine; every other
                // method uses a plain ServerTransaction.
                if (request.getMethod().equals("INVITE")) {
                    trx = new ServerInviteTransaction(request, transportInfo, null);
                } else {
                    trx = new ServerTransaction(request, transportInfo, null);
                }

                // If addTransaction hands back an existing transaction, the request goes to it,
                // and the new trx is never given to the transaction server.
                Transaction old = TransactionManager.addTransaction(trx);
                if (old != null) {
                    old.incomingMessage(request, transportInfo);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("incoming transaction for transaction-server, request:\n" + request.toString());
                    }
                    tsi.incomingTransaction(trx);
                }
                return;
            }

            if (log.isWarnEnabled()) {
                log.warn(Thread.currentThread().getName() + "***** no server extension for request:*****\n" + request.toString());
            }

            // For example, INFO with no server gets 405 plus Allow, while PUBLISH, which is not in
            // knownMethod, gets 501.
            if (doesKnowMethod(request.getMethod())) {
                sendResponse(405, "Method Not Allowed", request, transportInfo);
            } else {
                sendResponse(501, "Not Implemented", request, transportInfo);
            }
        } catch (Throwable t) {
            // Catches every Throwable, including failures from sendResponse, so this method never
            // throws to the transport caller.
            log.error(Thread.currentThread().getName() + " exception: ", t);
        }
    }

    /**
     * Send response statusCode, reason.
     */
    void sendResponse(int statusCode, String reason, SipRequest request, TransportInfo transportInfo) throws SipException {
        SipResponse response = SipUtil.createResponse(request, statusCode, reason, null);
        // Only 405 carries Allow, using the header as of the last rebuild.
        if (statusCode == 405) {
            response.setHeader(allowHeader);
        }
        // Copying the request's Via headers lets the response travel back along the request's
        // path.
        response.setVias(request.getVias());

        // Stream transports have no datagram boundary, so Content-Length is forced to frame the
        // body; the configuration flag forces it on every transport.
        if (transportInfo.isStream() || Transaction.getUseAlwaisContentLength()) {
            response.forceContentLength();
        }

        // Sent straight through TransportManager without a transaction, so these 481, 405 and 501
        // replies are not retransmitted by the stack.
        TransportManager.sendResponse(
                response,
                transportInfo,
                TransportManager.createResponseTI(request, transportInfo));
    }

    /**
     * A linear, case-sensitive match, so "invite" counts as unknown and gets 501.
     */
    private static boolean doesKnowMethod(String method) {
        for (int i = 0; i < knownMethod.length; i++) {
            if (knownMethod[i].equals(method)) {
                return true;
            }
        }
        return false;
    }
}
