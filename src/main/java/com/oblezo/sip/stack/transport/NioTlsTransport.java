/*
 * Provides the static entry points of the TLS transport. addListenPoint opens a blocking server
 * socket for an address and port and starts the shared selector thread the first time it is
 * needed. removeListenPoint closes the listen point, waits for its accept thread to end, and stops
 * the selector thread when the last listen point is gone. sendMessage and sendRawMessage reuse or
 * create a NioTlsConnection in TlsTransport.connectionTable, start its connect or write, and queue
 * the bytes. Connection and write failures are reported through TransportManager.transportError
 * rather than thrown; only an invalid address throws SipException.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;

public class NioTlsTransport {
	
	/**
	 * Shared by every TLS connection; it is created only in addListenPoint and cleared when the
	 * last listen point is removed.
	 */
	static NioSelectorThread selectorThread;
	
	private static final Logger logSend = TlsTransport.logSend;
	private static final Logger logConn = TlsTransport.logConn;
	
	// server methods
	
	public static synchronized boolean addListenPoint(InetAddress localHost, int port) throws SipException {
		NioListenPoint listenPoint;
		// A listen point that already exists is not opened again, and false is returned.
		if (TlsTransport.listenPoints.getListenPoint(localHost, port) != null) return false;
		
		ServerSocketChannel channel;
		try {
			channel = ServerSocketChannel.open();
			channel.socket().bind(new InetSocketAddress(localHost, port), TlsTransport.backlog );

			if (TlsTransport.soTimeout != 0) channel.socket().setSoTimeout(TlsTransport.soTimeout);
			channel.configureBlocking(true); // for waiting thread
		} catch (IOException e) {
			throw new SipException("Can't open server socket, address=" + localHost + ":" + port, e);
		}
		listenPoint = new NioListenPoint(true, localHost, port, channel);
		
		// add the listen point to the list
		if (!TlsTransport.listenPoints.addListenPoint(listenPoint) ) {
			// impossible
			throw new SipException("developing error: can't add listen point");
		}
		
		// check selector thread
		if (selectorThread == null) {
			selectorThread = new NioSelectorThread(TlsTransport.logSel);
			selectorThread.start();
		}
		   
		return true;
	}
	
	/** remove listenPoint */
	public static synchronized boolean removeListenPoint(InetAddress localHost, int port) throws SipException {
		NioListenPoint listenPoint = (NioListenPoint) TlsTransport.listenPoints.removeListenPoint(localHost, port );
		if (listenPoint == null) return false;
		
		// The server channel is closed before the accept thread is asked to stop and then joined;
		// an interrupted join is ignored, so the removal still completes.
		listenPoint.close();
		listenPoint.nioWaitConnectionThread.pleaseStop();
		try {
			listenPoint.nioWaitConnectionThread.join();
		} catch (InterruptedException e) {
			// do nothing
		}
				
		// no more listen points, stop now select thread
		if (TlsTransport.getListenPoints().length == 0 && selectorThread != null) {
			selectorThread.pleaseStop();
			selectorThread = null;
		}
		return true;
	}

	/** send SIPMessage 
	 * @throws SipException */
	public static void sendMessage(SipMessage msg, TransportInfo transportInfo, int flags) throws SipException {
		// normalize message before sending
		msg.forceContentLength();
		byte[] buffer = msg.getMessageAsBytes();
		sendRawMessage(buffer, transportInfo, flags);
		TlsTransport.sendMessagesNumber.incrementAndGet();
	}
	
	public static void sendRawMessage(byte[] buffer, TransportInfo transportInfo, int flags) throws SipException {
		String errorMsg;
		
		// Returns an error text for an address that cannot be used over TLS, or null when it can.
		errorMsg = transportInfo.checkCurrentAddress(Transport.TLS);
		if (errorMsg != null) {
			logSend.error("sendMessage " + errorMsg );
			throw new SipException(errorMsg);
		}

		NioTlsConnection con = (NioTlsConnection) TlsTransport.connectionTable.get(transportInfo);
		// A missing or closed connection is replaced only when the flags allow creating one;
		// otherwise the error is reported and nothing is sent.
		if (con == null || con.isClosed() ) {
			if (!TransportManager.isCreateFlag(flags) ) {
				logSend.warn("No exist TLS connection to " + transportInfo );
				TransportManager.transportError(flags, transportInfo, new RuntimeException("Non exist TLS connection" ) );
				return;
			}
			
			// try to create new connection
			try {
				con = new NioTlsConnection(transportInfo);
				// The connection is stored before it connects, so later sends to the same
				// TransportInfo reuse it and queue behind the first message.
				TlsTransport.connectionTable.put(transportInfo, con);
			} catch (Throwable e) {
				logConn.debug("can't create outgoing TLS connection", e);
				TransportManager.transportError(flags, transportInfo, new RuntimeException("Non exist TLS connection" ) );
				return;
			}
			
			// start connect to remote address
			if (con.isConnecting() ) {
				// try to connect
				try {
					con.startConnect();
				} catch (Throwable e) {
					logConn.error("startConnect exception", e);
					con.closeStreams();
					TransportManager.transportError(flags, transportInfo, new RuntimeException("start connect error" ) );
					return;
				}
			} else {
				// bypass connect state
				try {
					con.startWrite();
				} catch (Throwable e) {
					logConn.error("startWrite exception", e);
					con.closeStreams();
					TransportManager.transportError(flags, transportInfo, new RuntimeException("start write error" ) );
					return;
				}
			}
		}
		
		// write data to queue
		try {
			// write() may block here while the connection's queue is full.
			con.write(buffer);
		} catch (Throwable e) {
			logConn.error("write exception",  e);
			con.closeStreams();
			TransportManager.transportError(flags, transportInfo, new RuntimeException("write error" ) );
			return;
		}
	}
	
}
