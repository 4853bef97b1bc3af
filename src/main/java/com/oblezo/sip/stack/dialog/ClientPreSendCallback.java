package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Last look at a request of an INVITE dialog before it is sent (e.g. to set Contact).
 */
public interface ClientPreSendCallback {

    /**
     * @return false stops the sending
     */
    boolean preSend(Dialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo transportInfo);
}
