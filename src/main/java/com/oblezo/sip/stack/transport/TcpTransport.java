package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared TCP settings, counters and listen points, with each operation sent to the NIO or blocking
 * implementation by useNio.
 */
public class TcpTransport {

	final static int CONNECTION_TABLE_INITIAL_SIZE = 100;
	static boolean useNio;

	static final Logger logSend = LoggerFactory.getLogger("TcpSend");
	static final Logger logRecv = LoggerFactory.getLogger("TcpRecv");
	static final Logger logWaitConn = LoggerFactory.getLogger("TcpWaitConn");
	static final Logger logConn = LoggerFactory.getLogger("TcpConn");
	static final Logger logConnTable = LoggerFactory.getLogger("TcpConnTable");
	static final Logger logKeepAlive = LoggerFactory.getLogger("TcpKeepAlive");
	static final Logger logSel = LoggerFactory.getLogger("TcpSel");
	/**
	 * Number of all wrote messages (SIP)
	 */
	static final AtomicLong sendMessagesNumber = new AtomicLong();
	/**
	 * Number of all reading messages (SIP)
	 */
	static final AtomicLong receiveMessagesNumber = new AtomicLong();

	/**
	 * id generator for TcpConnections
	 */
	static final AtomicInteger idGenerator = new AtomicInteger();

	/**
	 * Accept backlog used when a server socket is opened.
	 */
	static int backlog = 200;

	/**
	 * Accept timeout in milliseconds; setSoTimeout also applies it to listen points already open.
	 */
	static int soTimeout = 1000;

	static boolean acceptIncomingConnection = true;

	/**
	 * Connect timeout in milliseconds.
	 */
	static int connectionTimeout = 10000;

	/**
	 * Keep-alive time in milliseconds, which resetExpiredTime adds to the current time (300000 = 5
	 * minutes).
	 */
	static long connKeepAlive = 300000L;

	/**
	 * Passed to the ConnectionTable only when createConnectionTable runs; changing it later does
	 * not affect an existing table.
	 */
	static long cleaningInterval = 60000L;

	static ConnectionTable connectionTable;

	static final ListenPointList listenPoints = new ListenPointList();

	/**
	 * CRFLKeepAlive feature is on.
	 */
	static boolean CRLFKeepAlive = true;
	/**
	 * Interval for sending CRLF ping, in milliseconds
	 */
	static long CRLFKeepAliveSendPingMs;
	/**
	 * Maximum time cosumer waiting for PONG after sending PING
	 */
	static long CRLFKeepAliveWaitPongMs;

	/**
	 * @return true if NIO is used
	 */
	public static boolean isUseNio() {
		return useNio;
	}

	/**
	 * Switch between NIO and non-NIO TCP transport implementation.
	 * 
	 * @param useNio
	 */
	public static void setUseNio(boolean useNio) {
		// Switching while listen points exist sends later add and remove calls to the other
		// implementation.
		TcpTransport.useNio = useNio;
	}

	public static boolean isOn() {
		return listenPoints.size() > 0;
	}

	/**
	 * Getter for soTimeout in milliseconds
	 */
	public static int getSoTimeout() {
		return soTimeout;
	}

	public static void resetExpiredTime(Connection conn) {
		long t;
		t = System.currentTimeMillis();
		// Example: at t=1000 with the default keep-alive, expireTime becomes 301000.
		conn.expireTime = t + getConnKeepAlive();
	}

	/**
	 * Getter for backlog
	 */
	public static int getBacklog() {
		return backlog;
	}

	public static void setBacklog(int backlog) {
		TcpTransport.backlog = backlog;
	}

	public static long getConnKeepAlive() {
		return connKeepAlive;
	}

	/**
	 * The value is stored as is and read as milliseconds, despite the parameter name.
	 */
	public static void setConnKeepAlive(long connKeepAliveSec) {
		connKeepAlive = connKeepAliveSec;
	}

	/**
	 * Stored unchanged and only used when createConnectionTable builds a new table.
	 */
	public static void setCleaningInterval(long cleaningIntervalSeconds) {
		cleaningInterval = cleaningIntervalSeconds;
	}

	public static long getCleaningInterval() {
		return cleaningInterval;
	}

	public static void createConnectionTable() {
		connectionTable = new ConnectionTable(logConnTable,
				CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
	}

	/**
	 * @return the connectionTable
	 */
	public static ConnectionTable getConnectionTable() {
		return connectionTable;
	}

	public static void clearConnectionTable() {
		if (connectionTable != null) {
			connectionTable.clear();
		}
	}

	/**
	 * Enabling CRLFPing, parameters are in msecs.
	 * 
	 * @param CRLFKeepAlive
	 */
	@SuppressWarnings("static-access")
	public static void setCRLFKeepAlive(boolean CRLFKeepAlive,
			long sendPingMilliS, long waitPongMilliS) {
		TcpTransport.CRLFKeepAlive = CRLFKeepAlive;
		TcpTransport.CRLFKeepAliveSendPingMs = sendPingMilliS;
		TcpTransport.CRLFKeepAliveWaitPongMs = waitPongMilliS;
	}

	public static boolean getCRLFKeepAlive() {
		return CRLFKeepAlive;
	}

	public static long getCRLFKeepAliveSendPingMs() {
		return CRLFKeepAliveSendPingMs;
	}

	public static long getCRLFKeepAliveWaitPongMs() {
		return CRLFKeepAliveWaitPongMs;
	}

	/**
	 * Accept incomming connection.
	 * 
	 * @param enableIncomingConnection
	 */
	public static void setAcceptIncomingConnection(
			boolean enableIncomingConnection) {
		TcpTransport.acceptIncomingConnection = enableIncomingConnection;
	}

	public static boolean getAcceptIncomingConnection() {
		return acceptIncomingConnection;
	}

	public static int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Setup maximum time for connecting to destination node, so SIP stack can
	 * notify user when the connection timeout expired.
	 * 
	 * @param connectionTimeout the connectionTimeout to set
	 */
	public static void setConnectionTimeout(int connectionTimeout) {
		TcpTransport.connectionTimeout = connectionTimeout;
	}

	/**
	 * Bind ServerSocket to first free port from given range.
	 * 
	 * @throws SipException
	 */
	public static int addListenPointSearchFreePort(InetAddress localHost,
			int localPortRangeMin, int localPortRangeMax) throws SipException {
		// Tries each port from min to max inclusive; a port already in use or failing to bind is
		// skipped, and the first port that works is returned.
		int i;

		for (i = localPortRangeMin; i <= localPortRangeMax; i++) {
			try {
				if (addListenPoint(localHost, i)) {
					return i;
				}
			} catch (SipException e) {
				// next point
			}
		}
		// Reached when every port failed or was already taken, and also when min is greater than
		// max.
		throw new SipException("Can't open tcp socket in port range: "
				+ localPortRangeMin + ".." + localPortRangeMax + " at host: "
				+ localHost);
	}

	public static void removeAllListenPoints() {
		for (ListenPoint point : listenPoints.getAllListenPoints()) {
			try {
				// Each failure is ignored, so one bad listen point does not stop the others from
				// being removed.
				removeListenPoint(point.getAddress(), point.getPort());
			} catch (Throwable e) {
				// ignored
			}
		}
	}

	/**
	 * Getter for information of listen points.
	 * 
	 * @return information of listen points ListenPoint[]
	 */
	public static ListenPoint[] getListenPoints() {
		return listenPoints.getAllListenPoints();
	}

	/**
	 * Listen points for given inetAddress.
	 *
	 * @param inetAddress
	 */
	public static ListenPoint[] getListenPoints(InetAddress inetAddress) {
		return listenPoints.getListenPoint(inetAddress);
	}

	public static ListenPoint getListenPoint(InetAddress inetAddress, int port) {
		return listenPoints.getListenPoint(inetAddress, port);
	}

	/**
	 * Sets the callback notified when the connection is closed.
	 *
	 * @param callback
	 * @param transportInfo
	 * @return false if no open connection exists
	 */
	public static boolean setConnectionClosedCallback(
			ConnectionClosedCallback callback, TransportInfo transportInfo) {
		// check the connection exists (state 4: CLOSED)
		Connection remoteConn = connectionTable.get(transportInfo);
		// Expects createConnectionTable to have run first, since connectionTable is not checked
		// for null.
		if (remoteConn == null || remoteConn.getState() == Connection.CLOSED) {
			return false;
		}

		remoteConn.connectionClosedCallback = callback;

		return true;
	}

	public static void setSoTimeout(int soTimeout) throws SipException {
		TcpTransport.soTimeout = soTimeout;
		// Stops at the first listen point that fails, so later points keep the old timeout while
		// the stored value has already changed.
		for (ListenPoint point : listenPoints.getAllListenPoints()) {
			try {
				((ServerSocket) point.getSocket()).setSoTimeout(soTimeout);
			} catch (Throwable e) {
				throw new SipException("SO_TIMEOUT", e);
			}
		}
	}

	public static long getMessagesNumber(boolean onlySend) {
		// Returns the send count when onlySend is true, otherwise the receive count, never their
		// sum.
		return onlySend? sendMessagesNumber.get() : receiveMessagesNumber.get();
	}

	public static void clearMessagesNumber(boolean onlySend) {
		if (onlySend) {
			sendMessagesNumber.set(0);
		} else {
			receiveMessagesNumber.set(0);
		}
	}

	public static boolean addListenPoint(InetAddress localHost, int localPort)
			throws SipException {
		return useNio ?
				NioTcpTransport.addListenPoint(localHost, localPort) :
				OioTcpTransport.addListenPoint(localHost, localPort);
	}

	public static boolean removeListenPoint(InetAddress localHost, int localPort)
			throws SipException {
		return useNio ?
				NioTcpTransport.removeListenPoint(localHost, localPort) :
				OioTcpTransport.removeListenPoint(localHost, localPort);
	}

	public static void sendMessage(SipMessage message, TransportInfo transportInfo, int flags)
			throws SipException {
		if (useNio) {
			NioTcpTransport.sendMessage(message, transportInfo, flags);
		} else {
			OioTcpTransport.sendMessage(message, transportInfo, flags);
		}
	}
}
