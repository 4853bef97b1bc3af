/*
 * Each event carries the dialog and a dialogDisposition string. The outcome of the REFER comes
 * through separate success and failure methods, and each incoming NOTIFY is handed over as its
 * server transaction.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The referrer's side of a call transfer (RFC 3515): answers to the REFER it sent and the
 * NOTIFYs about its progress.
 */
public interface ClientReferCallbacks {

    /**
     * A 2xx answer to the REFER.
     */
    void referOkResponse(Dialog dialog, String dialogDisposition, SipResponse response, TransportInfo transportInfo);

    /** response and transportInfo are null on timeout or transport error. */
    void referFailResponse(Dialog dialog, String dialogDisposition, SipResponse response,
            TransportInfo transportInfo);

    void referIncomingNotify(Dialog dialog, String dialogDisposition, ServerTransaction transaction);
}
