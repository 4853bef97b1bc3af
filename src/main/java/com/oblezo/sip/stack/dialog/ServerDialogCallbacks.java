package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a dialog opened by an incoming INVITE.
 */
public interface ServerDialogCallbacks {

    /** The ACK for the 2xx sent to the initial INVITE. */
    void ack(Dialog dialog, SipRequest ack, TransportInfo transportInfo);
}
