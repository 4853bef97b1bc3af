package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Last look at a request of a non-INVITE dialog before it is sent.
 */
public interface NIDialogPreSendCallback {

    /**
     * @return false stops the sending
     */
    boolean preSend(NIDialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo transportInfo);
}
