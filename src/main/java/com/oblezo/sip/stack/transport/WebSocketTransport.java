/*
 * Keeps the process-wide registry of WS and WSS listen points and sends SIP messages over
 * WebSocket connections. The add and remove methods change the two listen-point lists under the
 * class lock. sendMessage takes a TransportInfo through four steps in order: it re-picks the
 * address if the listen point has closed, checks that the address uses WS or WSS, finds or creates
 * the connection under the TransportInfo lock, then opens and writes under the connection lock.
 * The static counters and keep-alive values are shared by every caller of this class.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTransport {

    static final Logger logSend = LoggerFactory.getLogger("WsSend");
    static final Logger logRecv = LoggerFactory.getLogger("WsRecv");
    static final Logger logConn = LoggerFactory.getLogger("WsConn");
	static final Logger logKeepAlive = LoggerFactory.getLogger("WsKeepAlive");

    static int connectionTimeout = 10000;

    final static AtomicInteger idGenerator = new AtomicInteger();

    /**
     * Running totals that getMessagesNumber reads and clearMessagesNumber resets; a boolean flag
     * picks the send total or the receive total.
     */
    final static AtomicLong sendMessagesNumber = new AtomicLong();
    final static AtomicLong receiveMessagesNumber = new AtomicLong();
	static long keepAliveSendPingMs;
	static long keepAliveWaitPongMs;

	/**
	 * Stores both values in static fields, so one call sets them for the whole class rather than
	 * for a single listen point or connection.
	 */
	public static void setKeepAlive(final long sendPingMs, final long WaitPongMs) {
        keepAliveSendPingMs = sendPingMs;
        keepAliveWaitPongMs = WaitPongMs;
    }
    // WebSocket listen points
    final static ListenPointList wsListenPoints = new ListenPointList();
    /**
     * WS and WSS points live in separate lists, so each lookup, removal and bulk removal below
     * works on one transport only.
     */
    final static ListenPointList wssListenPoints = new ListenPointList();


    // synchronize всех методов create/remove
    public static synchronized boolean addWsListenPoint(InetAddress localHost, int localPort) throws SipException {
        // Returns whatever ListenPointList.addListenPoint reports; that method decides what
        // happens when the same address and port are added twice.
        return wsListenPoints.addListenPoint(new WsListenPoint(localHost, localPort));
    }
    public static synchronized boolean addWssListenPoint(InetAddress localHost, int localPort) throws SipException {
        return wssListenPoints.addListenPoint(new WssListenPoint(localHost, localPort));
    }

    // synchronize всех методов create/remove
    public static synchronized boolean removeWsListenPoint(InetAddress localHost, int localPort) throws SipException {
        // The point is closed only after it has left the list, and the result is true only when a
        // point was registered for this address and port.
        WsListenPoint listenPoint = (WsListenPoint)wsListenPoints.removeListenPoint(localHost, localPort);
        if (listenPoint != null) {
            listenPoint.close();
        }
        return listenPoint != null;
    }
    public static synchronized boolean removeWssListenPoint(InetAddress localHost, int localPort) throws SipException {
        WssListenPoint listenPoint = (WssListenPoint)wssListenPoints.removeListenPoint(localHost, localPort);
        if (listenPoint != null) {
            listenPoint.close();
        }
        return listenPoint != null;
    }


    public static ListenPoint[] getWsListenPoints() {
        return wsListenPoints.getAllListenPoints();
    }


    public static ListenPoint[] getWssListenPoints() {
        return wssListenPoints.getAllListenPoints();
    }

    public static ListenPoint[] getWsListenPoints(java.net.InetAddress localHost) {
        return wsListenPoints.getListenPoint(localHost);
    }

    public static ListenPoint[] getWssListenPoints(java.net.InetAddress localHost) {
        return wssListenPoints.getListenPoint(localHost);
    }

    public static ListenPoint getWsListenPoint(java.net.InetAddress localHost, int localPort) {
        return wsListenPoints.getListenPoint(localHost, localPort);
    }

    public static ListenPoint getWssListenPoint(InetAddress localHost, int localPort) {
        return wssListenPoints.getListenPoint(localHost, localPort);
    }

    public static void removeAllWsListenPoints() {
        // Iterates over a snapshot array and removes each point through the synchronized remover;
        // a failure on one point is swallowed so the remaining points are still removed.
        ListenPoint[] listenPoints = wsListenPoints.getAllListenPoints();
        for(ListenPoint listenPoint: listenPoints) {
            try {
                WebSocketTransport.removeWsListenPoint(listenPoint.getAddress(), listenPoint.getPort());
            } catch (Throwable tr) {
             //игнорируем
            }
        }
    }
    public static void removeAllWssListenPoints() {
        ListenPoint[] listenPoints = wssListenPoints.getAllListenPoints();
        for(ListenPoint listenPoint: listenPoints) {
            try {
                WebSocketTransport.removeWssListenPoint(listenPoint.getAddress(), listenPoint.getPort());
            } catch (Throwable tr) {
             //игнорируем
            }
        }
    }


    /**
     * Возвращает количество сообщений, посланных/принятых через WebSocket транспорты
     */
    public static long getMessagesNumber(boolean isSendMessages) {
        AtomicLong atomicLong = isSendMessages ? sendMessagesNumber : receiveMessagesNumber;
        return atomicLong.get();
    }

    /**
     * Обнуляет количество сообщений, посланных/принятых через WebSocket транспорты
     */
    public static void clearMessagesNumber(boolean isSendMessages) {
        AtomicLong atomicLong = isSendMessages ? sendMessagesNumber : receiveMessagesNumber;
        atomicLong.set(0);
    }

    // -----------------------------------------------------
    //  send messages
    // -----------------------------------------------------

    public static void sendMessage(SipMessage message//request or response
        , TransportInfo ti, int streamId) throws SipException {

		{// Если listen point is closed, то сбросить коннекшн, подобрать новый адрес
			// A closed listen point makes the cached connection useless, so its streams are
			// closed, it is detached, and the first usable address is looked up again; if none is
			// found, a SipException is thrown.
			ListenPoint lp = ti.getCurrentAddressListenPoint();
			if (lp != null && lp.isClosed()) {
				logConn.warn("transport info: listen point is closed. Close connection");
				WebSocketConnection connection = (WebSocketConnection) ti.getConnection();
				if (connection != null) {
					connection.closeStreams();
					ti.setConnection(null);
				}
                logConn.debug("transport info: reset listen point...");
                if (!ti.searchFirstUsableAddress()) {
                    throw new SipException("No exist listen point for addresses: " + ti);
                }
            }
        }

		{//Validation
			// Validation failures are thrown as SipException, while the later connection failures
			// are passed to TransportManager.transportError and the method returns normally.
			String error = ti.checkCurrentAddress(null);
            Transport transport;
            if (error == null) {
                switch (transport = ti.getCurrentAddressTransport()) {
                    case WS:
                    case WSS:
                        break;
                    default:
                        error = "Wrong transport" + transport.name() + " (must be WS or WSS)";
                }
            }
            if (error != null) {
                logSend.error("sendMessage " + error);
                throw new SipException(error);
            }
		}
        WebSocketConnection connection;

        // Locking on ti means that concurrent senders sharing one TransportInfo either reuse one
        // connection or create just one; a connection already in CLOSED state is dropped here so
        // that a fresh one can take its place.
        synchronized (ti) {
        //Validation
        if ((connection = (WebSocketConnection) ti.getConnection()) != null) {
            if (connection.getState() == Connection.CLOSED) {// closed
                ti.setConnection(null);
                connection = null;
                logConn.error("sendMessage: clear closed connection from ti");
            }
        }

        if(connection == null) {
			// When the stream lacks the create flag, nothing is sent: the missing connection is
			// reported through transportError for this streamId and the method returns.
			if (!TransportManager.isCreateFlag(streamId)) {
                if (logConn.isWarnEnabled()) {
                    logConn.warn("sendMessage - connection no exists (no create flag): " + ti);
                }
                TransportManager.transportError(streamId, ti, new RuntimeException("Non exist ws/wss connection"));
                return;
            }
            // The new connection is attached to ti before it is opened, so other threads see it
            // and then wait on its lock below.
            connection = new WebSocketConnection(ti);
            ti.setConnection(connection);
        }
        }

        // Holding the connection lock while opening means that only the first thread to find
        // OPENING calls openConnection; the rest wait and then write.
        synchronized (connection) {
            /*
            Важно! Надо синхронизировать, чтобы
              если сейчас несколько create streams, то не открывали вразнобой коннекшн
             */
            switch (connection.getState()) {
                // The connection may have closed between the two locks; it is detached so that a
                // later send can create a new one, and the error goes to the stream.
                case Connection.CLOSED: // closed
                    ti.setConnection(null);
					logConn.error("sendMessage: WebSocketConnection is closed");
                    TransportManager.transportError(streamId, ti, new RuntimeException("WebSocketConnection is closed"));
                    return;

                case Connection.OPEN: /*другой поток established*/
                    break;

                case Connection.OPENING: // ещё не открыт
                    try {
                        // If opening throws, the connection is closed and the error is reported,
                        // so no thread is started and no write is attempted.
                        connection.openConnection();
                    } catch (Throwable tr) {
                        String errorMessage = "Can't establish connection: " + connection;
                        logConn.error(errorMessage, tr);
                        connection.closeConnection();
                        TransportManager.transportError(streamId, ti, tr);
                        return;
                    }

                    // A thread is started to run the connection only after openConnection has
                    // returned without an exception.
                    Thread connThread = new Thread(connection);
                    connThread.start();

                    break;

                // For any other state the message is dropped silently, with neither a write nor an
                // error report.
                default:
                    return;
            }

            // Write failures are logged at warn level and sent to transportError; they are never
            // thrown to the caller.
            try {
                connection.write(message);
            } catch (Throwable tr) {
                if (logConn.isWarnEnabled()) {
                    logConn.warn("sendMessage write error", tr);
                }
                TransportManager.transportError(streamId, ti, tr);
            }
        }
    }

}
