package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;

/**
 * UDP Parser Thread
 */
class UdpParserThread extends Thread {

	static int incrementValue; // gestisce il tdName
	
	private final static Logger logParser = UdpTransport.logParser;
	private final static Logger logParserThread = UdpTransport.logParserThread;
	private final UdpQueue udpQueue;

	/** Constructs a new UDP Parser Thread (UdpParserThread#n) */
	UdpParserThread(UdpQueue udpQueue) {
		// incrementValue is not synchronized, so threads created at the same time could get the
		// same number.
		super("UdpParserThread#" + (incrementValue++));
		this.udpQueue = udpQueue;
	}

	@Override
	public void run() {
		if (logParserThread.isDebugEnabled()) {
			logParserThread.debug(getName() + " started");
		}
		for (;;) {
			TransportInfo ti = udpQueue.get();
			if (ti == null) { // it is a signal to terminate
				if (logParserThread.isDebugEnabled()) {
					logParserThread.debug(getName() + " stopped");
				}
				return;
			}
			// Clears the data once it has been read, so the queued TransportInfo no longer holds
			// the datagram bytes while the message is processed.
			byte[] buff = (byte[]) ti.getData();
			ByteArrayInputStream is = new ByteArrayInputStream(buff);
			ti.setData(null); // GC: mark as freed
			SipMessage sipMessage = null;
			try {
				sipMessage = SipMessage.parseHeaders(is, false);
				sipMessage.parseBody(is);
				sipMessage.lock();
				sipMessage.messageCheck();
				if (sipMessage.isRequest()) {
					TransportManager.checkViaReceived((SipRequest) sipMessage, ti);
				}
			} catch (Throwable ex) {
				// Keep-alive datagrams also fail parsing; they are logged at debug level instead
				// of as errors.
				if (isKeepAliveMessage(buff)) { // message = crlf => keep alive
					if (logParser.isDebugEnabled()) {
						logParser.debug(getName() + " Seems keep alive message: ### " + viewFilter(buff) + " ###");
					}
				} else {
					logParser.error(getName() + " Parsing Error, Message is: ### " + viewFilter(buff) + " ###",
							ex);
				}
				// A request that cannot be parsed or checked is answered
				// with a status code of 400 (Bad Request).
				try {
					// A 400 response is possible only if the headers were parsed far enough to
					// produce a request; a failure inside parseHeaders leaves sipMessage null and
					// nothing is answered.
					if (sipMessage != null && sipMessage.isRequest()) {
						UdpTransport.sendMessage(SipUtil.buildResponse400((SipRequest) sipMessage),
								TransportManager.createResponseTI(sipMessage.getVia(true), ti), 0);
					}
				} catch (Throwable ex2) {
					logParser.error("can't send 400 Bad Response", ex2);
				}
				// Skips delivery to the core for any message that failed parsing or checking.
				continue;
			}
			try {
				TransportManager.core.incomingMessage(sipMessage, ti);
			} catch (Throwable ex) {
				logParser.error(getName() + " Exception during processing sip message: "
						+ "----------\r\n" + (new String(buff)) + "\r\n--------------\r\n", ex);
			}
		}
	}

	/**
	 * Filtro <b>solo per i log</b> che trasforma \r in ',' e \n in '.'.
	 */
	static String viewFilter(byte[] buff) {
		return new String(buff).replace('\n', '.').replace('\r', ',');
	}

	/**
	 * CRLF will be received for keep alive messages. It is ignored if message
	 * length <= 10 bytes and it contain only 0, CR, LF.
	 */
	static boolean isKeepAliveMessage(byte[] buff) {
		// Example: "\r\n\r\n" (4 bytes) is a keep-alive; 11 CRLF bytes or any other byte is not.
		// An empty buffer also counts as a keep-alive.
		if (buff.length > 10) {
			return false;
		}
		byte b;
		for (int i = 0; i < buff.length; i++) {
			b = buff[i];
			if (b != 0x0d && b != 0x0a && b != 0) {
				return false;
			}
		}
		return true;
	}

}
