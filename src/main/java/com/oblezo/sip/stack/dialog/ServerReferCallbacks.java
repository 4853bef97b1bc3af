/*
 * A received REFER is handed over as its server transaction. The end of notification comes with a
 * stateCode, and every event also carries the dialogDisposition string.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The transferee's side of a call transfer (RFC 3515): an incoming REFER and the end of the
 * NOTIFYs about it.
 */
public interface ServerReferCallbacks {

    /**
     * The incoming REFER, given as its server transaction.
     */
    void referIncomingTransaction(Dialog dialog, String dialogDisposition, ServerTransaction transaction);

    /**
     * No more NOTIFYs are to be sent (the subscription was ended or a NOTIFY failed); message and
     * transportInfo are null when no message caused it.
     */
    void referStopToSendNotify(Dialog dialog, String dialogDisposition, String stateCode, SipMessage message,
            TransportInfo transportInfo);
}
