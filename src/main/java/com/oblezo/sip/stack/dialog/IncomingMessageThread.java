/*
 * One-off thread that feeds a held message into its dialog unless the dialog is already
 * terminated, then clears the dialog's delayed-INVITE flag.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IncomingMessageThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger("Dialog");
    Dialog dialog;
    SipMessage message;
    TransportInfo ti;

    public IncomingMessageThread(Dialog dialog, SipMessage message, TransportInfo ti) {
        super("IncomingMessageThread");
        this.dialog = dialog;
        this.message = message;
        this.ti = ti;
    }

    @Override
    public void run() {
        try {
            // A terminated dialog drops the message and leaves delayedInvite as it is.
            if (dialog.getState() == DialogState.TERMINATED) {
                return;
            }
            dialog.incomingMessage(message, ti);
            // Cleared only after incomingMessage returns normally; on any Throwable the flag stays
            // set and the error is logged.
            dialog.delayedInvite = false;
        } catch (Throwable e) {
            log.error("cannot insert delayed INVITE", e);
        }
    }

}
