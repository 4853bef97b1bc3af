/*
 * Server INVITE transaction callbacks that only log at warn level. A missing ACK, a transport
 * error and an incoming CANCEL are recorded; no response is sent and no state is changed.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SITErrorCallbacks implements ServerInviteTransactionCallbacks {
    private final static Logger log = LoggerFactory.getLogger("MfSitCallback");

    @Override
    public void ackTimeout(ServerInviteTransaction trans) {
        log.warn("ackTimeout " + trans);
    }

    @Override
    public void transportError(ServerTransaction trans, Throwable ex) {
        log.warn("transportError " + ex + " " + trans);
    }

    @Override
    public void incomingCancel(ServerTransaction t, SipMessage r, TransportInfo ti) {
        log.warn("incomingCancel " + t);
    }

}
