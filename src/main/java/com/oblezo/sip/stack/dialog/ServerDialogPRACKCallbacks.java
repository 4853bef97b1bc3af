package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;

/**
 * Reliable provisional responses (RFC 3262) sent by the server side of a dialog.
 */
public interface ServerDialogPRACKCallbacks {

    /** A PRACK arrived for the reliable provisional response. */
    void incomingPRACK(Dialog dialog, ServerTransaction transaction, SipResponse response);

    /** The reliable provisional response was never acknowledged. */
    void PRACKTimeout(Dialog dialog);
}
