/*
 * Runs the accept loop of one TLS listen point: each accepted socket becomes an OioTlsConnection,
 * is stored in the shared connection table and served on its own thread. pleaseStop sets a flag
 * and closes the server socket, so a blocked accept ends and the loop exits at its next check.
 */
package com.oblezo.sip.stack.transport;

import java.io.InterruptedIOException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class OioTlsWaitConnectionThread extends Thread {

	private static final Logger logWaitConn = TlsTransport.logWaitConn;
	private static final Logger logConn = TlsTransport.logConn;

	boolean pleaseStop;
	OioTlsListenPoint oioTlsListenPoint;

	public OioTlsWaitConnectionThread(OioTlsListenPoint oioTlsListenPoint) {
		super("OioTlsWaitConnectionThread, listen point=" + oioTlsListenPoint.localHost.getHostAddress() + ":"
				+ oioTlsListenPoint.localPort);
		this.oioTlsListenPoint = oioTlsListenPoint;
	}

	@Override
	public void run() {
		if (logWaitConn.isDebugEnabled()) {
			logWaitConn.debug(getName() + " started");
		}

		do {
			if (pleaseStop) {
				break;
			}

			try {
				// Accept returns through the socket timeout with InterruptedIOException, which
				// sends the loop back to check the stop flag.
				SSLSocket socket = (SSLSocket) this.oioTlsListenPoint.serverSocket
						.accept();
				OioTlsConnection conn = new OioTlsConnection(socket, oioTlsListenPoint);
				// add incoming connection (from remote user agent) to connection
				// table
				TlsTransport.connectionTable.put(conn.transportInfo, conn);
				// start connection as server
				new Thread(conn).start();
				if (logConn.isDebugEnabled()) {
					logConn.debug("Incoming tls connection: " + conn);
				}

			} catch (InterruptedIOException ex) {
				// timeout, continue
			} catch (Throwable ex) {
				// Any other failure, such as accept failing on the socket closed by pleaseStop,
				// also loops back, where the flag ends the thread.
				boolean isClosed = pleaseStop;
			}
		} while (true);

		if (logWaitConn.isDebugEnabled()) {
			logWaitConn.debug(getName() + " stopped");
		}
	}

	void pleaseStop() {
		pleaseStop = true;
		try {
			this.oioTlsListenPoint.serverSocket.close();
		} catch (Throwable e) {
			// ignored
		}

	}
}
