/*
 * Default server transaction callbacks that log an incoming CANCEL or a transport error at error
 * level and take no other action. The error is concatenated into the message, so only its toString
 * is logged, without a stack trace.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServerTransactionCallbacksImpl implements ServerTransactionCallbacks {
	final static Logger log = LoggerFactory.getLogger("MfStCallback");
	
	@Override
	public void incomingCancel(ServerTransaction st, SipMessage req, TransportInfo ti) {
		log.error("ServerTransactinCallbacks.incomingCancel " + req);
	}
	
	@Override
	public void transportError(ServerTransaction st, Throwable e) {
		log.error("ServerTransactionCallbacks.transportError " + e);
	}
}
