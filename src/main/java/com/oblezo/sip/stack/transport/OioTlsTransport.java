/*
 * Opens TLS listening sockets and sends SIP messages over blocking TLS connections, using the
 * settings, loggers, listen-point list and connection table held by TlsTransport. addListenPoint
 * and removeListenPoint are synchronized on the class, so one call's existence check and table
 * update cannot interleave with another's. sendMessage finds or creates the destination's
 * connection, opens it if needed, then writes the message once; closed entries are dropped and the
 * lookup repeats.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;

public class OioTlsTransport {

	private static final Logger logSend = TlsTransport.logSend;
	private static final Logger logConn = TlsTransport.logConn;

	public synchronized static boolean addListenPoint(InetAddress localHost,
			int localPort) throws SipException {
		// An address and port already registered returns false rather than throwing; a socket that
		// cannot be opened throws instead.
		if (TlsTransport.listenPoints.getListenPoint(localHost, localPort) != null) {
			return false;
		}

		SSLContext sslContext = TlsTransport.getSSLContext();
		SSLServerSocketFactory serverSocketFactory;
		try {
			serverSocketFactory = sslContext.getServerSocketFactory();
		} catch (Throwable e) {
			throw new SipException("TlsTransport Can't get SSLServerSocketFactory", e);
		}

		SSLServerSocket serverSocket;
		try {
			// Open tls server socket
			serverSocket = (SSLServerSocket) serverSocketFactory
					.createServerSocket(localPort, TlsTransport.backlog, localHost);
			// This timeout makes the accept call in OioTlsWaitConnectionThread return
			// periodically, so that thread can see its stop flag.
			serverSocket.setSoTimeout(TlsTransport.soTimeout);
			serverSocket.setNeedClientAuth(TlsTransport.needClientAuth);
		} catch (IOException e) {
			throw new SipException("Can't open tls server socket, address="
					+ localHost + ":" + localPort, e);
		}

		TlsTransport.getClientSSLSocketFactory();

		OioTlsListenPoint listenPoint = new OioTlsListenPoint(localHost,
				localPort, serverSocket);

		// add the listen point
		if (TlsTransport.listenPoints.addListenPoint(listenPoint) == false) {
			// The duplicate check above ran under the same class lock, so a refused add here means
			// the table disagrees with itself.
			throw new SipException("developing error: can't add listen point");
		}

		return true;
	}

	public synchronized static boolean removeListenPoint(InetAddress localHost,
			int localPort) throws SipException {
		OioTlsListenPoint listenPoint = (OioTlsListenPoint) TlsTransport.listenPoints
				.removeListenPoint(localHost, localPort);
		if (listenPoint == null) {
			return false;
		}

		// Close serverSocket always first
		listenPoint.close();

		// A thread is only stopped if one was attached to this listen point; join waits until its
		// accept loop sees the flag and exits.
		if (listenPoint.oioTlsWaitConnectionThread != null) {
			listenPoint.oioTlsWaitConnectionThread.pleaseStop();
			try {
				// wait for the thread to end
				listenPoint.oioTlsWaitConnectionThread.join();
			} catch (InterruptedException e) {
				// ignored
			}
		}

		return true;
	}

	public static void sendMessage(SipMessage message, TransportInfo dst,
			int flags) throws SipException {
		OioTlsConnection conn = null;
		String key;

		// A non-null result is an error text about the destination address, which is logged and
		// thrown.
		key = dst.checkCurrentAddress(Transport.TLS);
		if (key != null) {
			logSend.error("sendMessage " + key);
			throw new SipException(key);
		}

		do {
			conn = (OioTlsConnection) TlsTransport.connectionTable.get(dst);
			if (conn == null && TransportManager.isCreateFlag(flags)) {
				// A clone of dst becomes the table key, and putIfAbsent settles the race: if
				// another thread stored a connection first, that one is used and the new one is
				// discarded.
				TransportInfo newTransportInfo = (TransportInfo) dst.clone();
				OioTlsConnection newconn = new OioTlsConnection(newTransportInfo);

				conn = (OioTlsConnection) TlsTransport.connectionTable.putIfAbsent(
						newTransportInfo, newconn);
				if (conn == null) {
					if (logConn.isDebugEnabled()) {
						logConn.debug("Created new TLS connection: " + newconn);
					}
					conn = newconn;
				} else {
					if (logConn.isWarnEnabled()) {
						logConn.warn("Duplicated connection not added:" + newconn
								+ " used :" + conn);
					}
				}
			}
			if (conn != null) {
				TlsTransport.resetExpiredTime(conn);
				int connectionState;
				// state 4: CLOSED
				while ((connectionState = conn.getState()) != Connection.CLOSED) {
					switch (connectionState) {
					case Connection.OPENING: // INITIAL: try to open socket/thread
						if (logConn.isDebugEnabled())
							logConn.debug("sendMessage create outgoing connection:"
									+ conn);
						synchronized (conn) {
							// Another sender may have opened the connection while this thread
							// waited for the lock, so the state is checked again; continue
							// re-reads it.
							if (conn.getState() != Connection.OPENING) {
								continue;
							}
							try {
								conn.openSocketAndStreams();
							} catch (IOException ex) {
								String emsg = "Can't establish connection: " + conn;
								// A failed open closes the connection, reports the error and ends
								// the send without writing.
								conn.closeConnection();
								logSend.error(emsg, ex);
								TransportManager.transportError(flags, dst, ex);
								return;
							}

							// start listener on the outgoing connection
							new Thread(conn).start();

						}
						break;
					case Connection.OPEN: // OPEN
						if (logConn.isDebugEnabled())
							logConn.debug("sendMessage: existed OPEN connection:" + conn);
						break;
					// Any other state is re-read at once, without sleeping, until it becomes one
					// of the handled states.
					default:
						// wait till other transaction action end
						continue;
					}
					// write data
					try {
						conn.write(message);
					} catch (Throwable e) {
						String emsg = "sendMessage() transport error, send: " + dst
								+ " message:" + message.toShortString(true);

						logSend.error(emsg, e);
						TransportManager.transportError(flags, dst, e);
					}
					// There is one write attempt per call: on success or failure the method
					// returns here.
					return;
				}
				// CLOSED
				if (logConn.isDebugEnabled())
					logConn.debug("sendMessage: found connection CLOSED, search again..."
							+ conn);
				// The closed connection is removed and the outer loop looks up or creates a
				// connection again.
				TlsTransport.connectionTable.remove(conn);
			} else {
				// exit loop if connection is not found
				break;
			}
		} while (true);

		// This is reached only without the create flag, because with it a connection is always
		// either found or created.
		if (logConn.isWarnEnabled())
			logConn.warn("sendMessage (without CREATE) non exist connection:" + dst);
		TransportManager.transportError(flags, dst, new RuntimeException("Non exist tls connection"));
	}

}
