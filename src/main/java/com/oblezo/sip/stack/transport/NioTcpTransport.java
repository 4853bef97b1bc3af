package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;

/**
 * SIP TCP transport implementation by Java NIO.
 */
public class NioTcpTransport {

	// Nio tcp server use a selector thread
	static NioSelectorThread selectorThread;

	private final static Logger logSend = TcpTransport.logSend;
	private final static Logger logConn = TcpTransport.logConn;

	/**
	 * Adds listen point to transport. If given address was added method return
	 * <code>false</code>.
	 * 
	 * @param addr
	 *            IP address
	 * @param port
	 *            IP port
	 * @return true if the listen point was added
	 * @throws SipException
	 */
	public synchronized static boolean addListenPoint(InetAddress addr, int port)
			throws SipException {

		if (TcpTransport.listenPoints.getListenPoint(addr, port) != null)
			return false;

		ServerSocketChannel channel;
		try {
			channel = ServerSocketChannel.open();
			channel.socket()
					.bind(new InetSocketAddress(addr, port), TcpTransport.backlog);
			// A timeout of 0 means no timeout, so it is applied only when set to a non-zero value.
			if (TcpTransport.soTimeout != 0) {
				channel.socket().setSoTimeout(TcpTransport.soTimeout);
			}
			// Blocking mode on the server channel lets the wait-connection thread block in accept.
			channel.configureBlocking(true);
		} catch (IOException e) {
			throw new SipException("Can't open server socket, address=" + addr + ":"
					+ port, e);
		}
		// The channel is bound before the duplicate check, so a concurrent duplicate would fail on
		// bind with SipException rather than in addListenPoint.
		NioListenPoint listenPoint = new NioListenPoint(false, addr, port, channel);
		// add to transports list (checking duplicate)
		if (!TcpTransport.listenPoints.addListenPoint(listenPoint))
			throw new SipException("developing error: can't add listen point"); // something
		// wrong

		if (selectorThread == null) {
			// One selector thread is shared by all listen points; it starts with the first one and
			// stops in removeListenPoint when none remain.
			selectorThread = new NioSelectorThread(TcpTransport.logSel);
			selectorThread.start();
		}

		return true;
	}

	/**
	 * Removes listen point, closes its server socket channel and waits for its
	 * connection waiting thread to stop.
	 * 
	 * @param addr
	 *            InetAddress
	 * @param port
	 *            The port to listen to
	 * @return false if addr & port is not listen point in transport
	 */
	public synchronized static boolean removeListenPoint(InetAddress addr, int port)
			throws SipException {

		NioListenPoint listenPoint = (NioListenPoint) TcpTransport.listenPoints
				.removeListenPoint(addr, port);
		if (listenPoint == null)
			return false;
		// close socket
		listenPoint.close();
		// close wait thread
		listenPoint.nioWaitConnectionThread.pleaseStop();
		try {
			// Interruption during join is swallowed, so removal completes even if the wait thread
			// has not stopped.
			listenPoint.nioWaitConnectionThread.join();
		} catch (InterruptedException e) {
			// NOP
		}

		// close selector
		if (TcpTransport.getListenPoints().length == 0 && selectorThread != null) {
			selectorThread.pleaseStop();
			selectorThread = null;
		}

		return true;
	}

	/**
	 * Send a message to given destination.
	 * 
	 * @param message
	 *            message for sent
	 * @param transportInfo
	 *            destination
	 * @throws SipException
	 *             if the destination address is invalid
	 */

	public static void sendMessage(SipMessage message, TransportInfo transportInfo,
			int flags) throws SipException {

		// The Content-Length is set before serialising, because TCP framing on the receiver
		// depends on it.
		message.forceContentLength();
		NioTcpTransport.sendRawMessage(message.getMessageAsBytes(), transportInfo, flags);

		// Increment statistic number of sent messages
		TcpTransport.sendMessagesNumber.incrementAndGet();
	}

	/**
	 * Sends a raw message to given destination
	 * 
	 * @param messageBytes
	 * @param transportInfo
	 */

	public static void sendRawMessage(byte[] messageBytes, TransportInfo transportInfo,
			int flags) throws SipException {

		String messageError = transportInfo.checkCurrentAddress(Transport.TCP);
		if (messageError != null) {
			logSend.error("sendMessage " + messageError);
			throw new SipException(messageError);
		}

		NioTcpConnection connection = (NioTcpConnection) TcpTransport.connectionTable
				.get(transportInfo);
		// Without the create flag, a missing or closed connection is reported as a transport error
		// and the message is dropped; nothing is thrown.
		if (connection == null || connection.isClosed()) {
			// no connection and creation is error

			if (!TransportManager.isCreateFlag(flags)) {
				logSend.error("No exist TCP connection to " + transportInfo);
				TransportManager.transportError(flags, transportInfo, new RuntimeException(
						"Non exist TCP connection"));
				return;
			}
		}

		if (connection == null || connection.isClosed()) {
			// create new connection
			try {
				// A new connection is put in the table before its connect finishes, so later sends
				// reuse it and queue their data.
				connection = new NioTcpConnection(transportInfo);
				TcpTransport.connectionTable.put(transportInfo, connection);
			} catch (Throwable e) {
				logConn.error("can't create outgoing TCP connection", e);
				TransportManager.transportError(flags, transportInfo, new RuntimeException(
						"Non exist TCP connection"));
				return;
			}

			// A pending connect is registered for OP_CONNECT; an immediate connect goes straight
			// to read and write interest.
			if (connection.isConnecting()) {
				try {
					connection.startConnect();
				} catch (Throwable e) {
					logConn.error("startConnect exception", e);
					connection.closeStreams();
					TransportManager
							.transportError(flags, transportInfo, new RuntimeException(
									"start connect error"));
					return;
				}
			} else {
				try {
					connection.startWrite();
				} catch (Throwable e) {
					logConn.error("startWrite exception", e);
					connection.closeStreams();
					TransportManager.transportError(flags, transportInfo, new RuntimeException(
							"start write error"));
					return;
				}
			}
		}

		try {
			// While still connecting, isOpen() is false, so the data is queued and sent once
			// finishConnect registers OP_WRITE.
			connection.write(messageBytes);
		} catch (Throwable e) {
			logConn.error("write exception", e);
			connection.closeStreams();
			TransportManager.transportError(flags, transportInfo, new RuntimeException(
					"write error"));
		}
	}
}
