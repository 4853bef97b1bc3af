/*
 * Timer job that, when it fires, replays a held incoming message into its dialog by starting an
 * IncomingMessageThread with the stored message and transport info.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.MVTimerJob;

public class DelayedInviteJob extends MVTimerJob {

    Dialog dialog;
    SipMessage message;
    TransportInfo ti;

    public DelayedInviteJob(Dialog dialog, SipMessage message, TransportInfo ti) {
        super(false, false);
        this.dialog = dialog;
        this.message = message;
        this.ti = ti;
    }

    @Override
    public long process() {
        new IncomingMessageThread(dialog, message, ti).start();
        return 0;
    }

}
