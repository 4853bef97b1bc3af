/*
 * Messages of the dialog arrive together with their transactions. The three failure events instead
 * return a boolean, so the implementation decides whether that failure closes the dialog.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a non-INVITE dialog (SUBSCRIBE/NOTIFY, RFC 6665).
 */
public interface NIDialogCallbacks {

    /**
     * A request within the dialog, handed over with the server transaction it arrived in.
     */
    void incomingRequest(NIDialog dialog, ServerTransaction transaction, SipRequest request, TransportInfo transportInfo);

    /**
     * A response to a request this side sent within the dialog, with its client transaction.
     */
    void incomingResponse(NIDialog dialog, ClientTransaction transaction, SipResponse response,
            TransportInfo transportInfo);

    /**
     * @return true to close the dialog
     */
    boolean responseTimeout(NIDialog dialog, ClientTransaction transaction);

    /**
     * @return true to close the dialog
     */
    boolean transportError(NIDialog dialog, Transaction transaction);

    /**
     * The subscription ran out without being refreshed.
     *
     * @return true to close the dialog
     */
    boolean resubscribeTimeout(NIDialog dialog);
}
