package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ChunkParser;
import com.oblezo.sip.stack.message.ChunkParserListener;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;

/**
 * A wrapper for a socket.
 */
public class NioTcpConnection extends NioConnection implements ChunkParserListener {

	private static Logger logConn = TcpTransport.logConn;
	private static Logger logSend = TcpTransport.logSend;
	private static Logger logRecv = TcpTransport.logRecv;
	private static Logger logKeepAlive = TcpTransport.logKeepAlive;

	/**
	 * Create new Connection.
	 * 
	 * @param openAsServer
	 *            is server side connection
	 */
	private NioTcpConnection(boolean openAsServer, TransportInfo transportInfo) {

		super(false, openAsServer, TcpTransport.idGenerator.incrementAndGet());

		// refresh expiration time
		TcpTransport.resetExpiredTime(this);

		this.transportInfo = transportInfo;
		remoteHost = transportInfo.getCurrentAddress().getAddress();
		remotePort = transportInfo.getCurrentAddress().getPort();

		inBuf = ByteBuffer.allocateDirect(bufferSize);
		outBuf = ByteBuffer.wrap(new byte[0]);
		outQueue = new ArrayBlockingQueue<byte[]>(maxOutMessagesPerCon);

		parser = new ChunkParser(this, bufferSize, maxSipHeaderLength);

		state = OPEN; // open
	}

	/**
	 * Create client side connection.
	 * 
	 * @param transportInfo
	 *            destination
	 * @throws IOException
	 */
	NioTcpConnection(TransportInfo transportInfo) throws IOException {

		// Client side: the channel is opened in non-blocking mode so connect() returns at once;
		// true means the connection completed immediately, false leaves it pending for the
		// selector's OP_CONNECT.
		this(false, transportInfo);
		channel = SocketChannel.open();
		channel.configureBlocking(false);

		if (logConn.isDebugEnabled())
			logConn.debug(name + " created outgoing " + transportInfo);

		localHost = transportInfo.getCurrentAddressListenPoint().getAddress();

		// set local address
		localPort = 0; // automatically
		// Port 0 lets the system choose the local port, so localPort stays 0 until startWrite or
		// finishConnect reads it back from the socket.
		channel.socket().bind(new InetSocketAddress(localHost, localPort));

		// connect
		if (channel.connect(new InetSocketAddress(remoteHost, remotePort))) {
			if (logConn.isDebugEnabled())
				logConn.debug(name + " connected (without blocking)");
			state = OPEN; // open
			// Call selectorTread.
			NioTcpTransport.selectorThread.setInterestOps(this, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			if (TcpTransport.getCRLFKeepAlive())
				// start keep-alive
				startCRLFKeepAlive(TcpTransport.getCRLFKeepAliveSendPingMs(), TcpTransport
						.getCRLFKeepAliveWaitPongMs());

		} else {
			// connection is pending
			state = OPENING; // connecting
		}
	}

	/**
	 * Create server side connection.
	 * 
	 * @param channel
	 *            connected socket channel
	 * @throws IOException
	 */
	NioTcpConnection(SocketChannel channel, NioListenPoint listenPoint) throws IOException {

		// Server side: the remote address and port come from the accepted socket, so this
		// TransportInfo describes the peer as seen on the wire.
		this(true, new TransportInfo(channel.socket().getInetAddress(), channel.socket()
				.getPort(), listenPoint));
		this.channel = channel;

		localHost = channel.socket().getLocalAddress();
		localPort = channel.socket().getLocalPort();

		state = OPEN; // open
		if (logConn.isDebugEnabled())
			logConn.debug(name + " created incoming");
	}

	/**
	 * Called by NioTcpTransport after start thread for read
	 */
	@Override
	void startRead() {
		NioTcpTransport.selectorThread.register(this, SelectionKey.OP_READ);
	}

	/**
	 * Called by NioTcpTransport after start thread to wait connection finished
	 * 
	 * @throws ClosedChannelException
	 */
	void startConnect() throws ClosedChannelException {
		NioTcpTransport.selectorThread.register(this, SelectionKey.OP_CONNECT);
	}

	/**
	 * Called by NioTcpTransport after open connection to write
	 */
	void startWrite() {
		state = OPEN; // open
		localHost = channel.socket().getLocalAddress();
		localPort = channel.socket().getLocalPort();
		NioTcpTransport.selectorThread.setInterestOps(this, SelectionKey.OP_READ
				| SelectionKey.OP_WRITE);
	}

	/**
	 * Called by selector thread when a pending connection can be finished.
	 */
	@Override
	void finishConnect() {
		// A connection closed while its connect was pending must not be reopened or re-registered.
		if (state == CLOSED) // closed
			return;
		// refresh expiration time
		TcpTransport.resetExpiredTime(this);

		try {
			// A false result means the connect is still pending; here it is treated as a failure,
			// so the connection is closed rather than registered for another OP_CONNECT.
			if (!channel.finishConnect())
				throw new IOException(name + " finish connect");

		} catch (IOException e) {
			if (logConn.isErrorEnabled())
				logConn.error(name + " connect error " + e.getMessage());
			// The error is reported before closing, and the method returns without registering for
			// read or write.
			TransportManager.transportError(transportInfo, new RuntimeException(
					"cannot finish connect"));
			closeStreams(); // call by thread if something wrong
			return;
		}
		state = OPEN; // open
		localPort = channel.socket().getLocalPort();

		if (logConn.isDebugEnabled())
			logConn.debug(name + " connected");

		if (TcpTransport.CRLFKeepAlive)
			startCRLFKeepAlive(TcpTransport.CRLFKeepAliveSendPingMs,
					TcpTransport.CRLFKeepAliveWaitPongMs);
		NioTcpTransport.selectorThread.register(this, SelectionKey.OP_READ
				| SelectionKey.OP_WRITE);

	}

	/**
	 * Called by stack thread to write streaming channel. If nothing in queue
	 * and if any bytes written to channel directly.
	 * 
	 * @param data
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	void write(byte[] data) throws IOException, InterruptedException {
		// States 2 and up (closing, closed) drop the data silently; write never throws for a
		// closed connection.
		if (state >= CLOSING1) { // closing or closed
			if (logConn.isDebugEnabled())
				logConn.debug(name + " write - ignored: closing/closed");
			return;
		}

		// with both outQueue and write buffer clear - write directly
		if (outQueue.isEmpty() && isOpen()) {
			// The check is repeated under writeSync because another thread may have queued data or
			// left a partial buffer between the unlocked check and the lock.
			synchronized (writeSync) {
				if (outQueue.isEmpty() && (outBuf.remaining() == 0)) {
					// write directly (no queueing)
					if (logConn.isDebugEnabled())
						logConn.debug(name + " write direct");
					// insert data to queue for good number of messages in queue
					// statistic
					outQueue.put(data);
					channelWrite();
					return;
				}
			}
		}

		// in case of outQueue is full - we have calculate how much time waits
		// to put message to outQueue - for debug purposes
		long timeStart = 0;
		boolean full = false;
		if (outQueue.remainingCapacity() == 0) {
			full = true;
			timeStart = System.currentTimeMillis();
			if (logConn.isDebugEnabled())
				logConn.debug(name + " write queue is full");
		} else {
			if (logConn.isDebugEnabled())
				logConn.debug(name + " write queue free=" + outQueue.remainingCapacity());
		}

		// put data to queue - blocks while the queue is full
		outQueue.put(data);

		if (full && logConn.isDebugEnabled())
			logConn.debug(name + " write queue delay="
					+ (System.currentTimeMillis() - timeStart));

		// OP_WRITE is requested only when it is not already set, so queued data is flushed on the
		// next writable event.
		if (key != null && (key.interestOps() & SelectionKey.OP_WRITE) == 0)
			NioTcpTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);

	}

	/**
	 * Writes queued data to the channel; called directly or by the selector
	 * thread when the channel is writable.
	 */
	@Override
	void channelWrite() {

		// refresh expiration time
		TcpTransport.resetExpiredTime(this);

		// while outBuf has remaining we have to continue write it to socket
		// if while data is empty in buf - so get if from poll from queue
		// - first call it published in write()
		// - second call is a turn of selector thread
		while ((outBuf.remaining() > 0) || !outQueue.isEmpty()) {

			// get data from outQueue
			if (outBuf.remaining() == 0) {
				// The loop condition guarantees the queue is non-empty whenever outBuf is
				// exhausted, so poll does not return null here.
				byte[] data = outQueue.poll();

				outBuf = ByteBuffer.wrap(data);

				// Messages of 4 bytes or fewer are not logged here, which covers keep-alive pings;
				// those are logged by the keep-alive code.
				if (data.length > 4) {
					if (logSend.isDebugEnabled())
						logSend.debug(printSendMessage(new String(data)));
					else if (logSend.isInfoEnabled())
						logSend.info(name + " send " + data.length + " bytes");
				}
				// Ping is (and must be) logged by keep-alive functionality
			} else {
				if (logConn.isDebugEnabled())
					logConn.debug(name + " send previous remain");
			}

			int bytesWritten = 0;
			try {
				bytesWritten = channel.write(outBuf);
			} catch (ClosedChannelException e) {
				if (logConn.isWarnEnabled())
					logConn.warn(name + " write socket: closed");
				TransportManager.transportError(transportInfo, new RuntimeException(
						"wrote: channel closed"));
				closeStreams();
				return;
			} catch (IOException e) {
				if (logConn.isErrorEnabled())
					logConn.error(name + " write socket error", e);
				TransportManager.transportError(transportInfo, new RuntimeException(
						"write error"));
				closeStreams();
				return;
			}

			// A partial write leaves the rest in outBuf and returns; the next OP_WRITE event
			// resumes from the same buffer before polling the queue, which keeps byte order
			// intact.
			if (outBuf.remaining() > 0) {
				// wrote part of segment
				if (logConn.isDebugEnabled())
					logConn.debug(name + " write socket: " + bytesWritten + " remain: "
							+ outBuf.remaining());
				// set write selector
				NioTcpTransport.selectorThread
						.addInterestOps(this, SelectionKey.OP_WRITE);
				return;
			}
			if (logConn.isDebugEnabled())
				logConn.debug(name + " write socket: " + bytesWritten + " complete");
		} // while...
	}

	/**
	 * Called by selector thread when channel is ready to read.
	 */
	@Override
	void channelRead() {
		// refresh expiration time
		TcpTransport.resetExpiredTime(this);

		int bytesRead;
		try {
			bytesRead = channel.read(inBuf);
		} catch (IOException e) {
			// exception is thrown when connection is reset
			if (logConn.isDebugEnabled())
				logConn.debug(name + " read exception", e);
			closeStreams(); // call by thread if something wrong
			return;
		}

		// -1 means the peer closed its side; no error is reported, only the connection is closed.
		if (bytesRead == -1) {
			if (logConn.isDebugEnabled())
				logConn.debug(name + " read: EOF");
			closeStreams(); // call by thread if something wrong
			return;
		}

		try {
			if (bytesRead > 0) {
				if (logConn.isDebugEnabled())
					logConn.debug(name + " read: " + bytesRead);
				// inBuf is handed to the parser as-is, with no flip or compact here; the parser
				// owns its position and limit between reads.
				parser.parse(inBuf);
			} else {
				// nothing read
				logConn.warn(name + " read: 0");
			}
		} catch (SipException e) {
			if (logConn.isErrorEnabled())
				logConn.error(name + " SIP parser error", e);
			TransportManager.transportError(transportInfo, new RuntimeException(
					"receive error"));
			closeStreams(); // call by thread if something wrong
		}
		// call by selector
		NioTcpTransport.selectorThread.addInterestOps(this, SelectionKey.OP_READ);
	}

	/**
	 * ChunkParserListener implementation.
	 */
	@Override
	public void parsedMessage(SipMessage message) {
		// Any full message resets the half-PING tracker, so a CRLF pair split by a message is not
		// taken as a PING.
		prevCRLF = false;
		// Resolve of received parameter and RPort
		message.lock();
		try {
			if (message.isRequest()) {
				// Only requests get a Via check; on failure the connection is closed, but the
				// message is still passed on to the core.
				TransportManager.checkViaReceived((SipRequest) message, transportInfo);
			}
		} catch (SipException e) {
			if (logRecv.isErrorEnabled())
				logRecv.error(name + " check via error: ", e);
			TransportManager.transportError(transportInfo, new RuntimeException(
					"check via error"));
			closeStreams(); // call by thread if something wrong
		}
		if (logRecv.isDebugEnabled())
			logRecv.debug(printReceivedMessage(message.toString()));
		else if (logRecv.isInfoEnabled())
			logRecv.info(name + " received " + transportInfo + " message:"
					+ message.toShortString(true));

		// statistic
		TcpTransport.receiveMessagesNumber.incrementAndGet();

		// inject message into core
		TransportManager.core.incomingMessage(message, transportInfo);
	}

	/**
	 * ChunkParserListener implementation.
	 */
	@Override
	public void parsedKeepAlive() {
		if (!TcpTransport.CRLFKeepAlive) {
			if (logKeepAlive.isWarnEnabled())
				logKeepAlive.warn(name + " incoming CRLF ignored");

		} else {
			if (openAsServer) {
				// Server side: a PING is two consecutive CRLF keep-alives; the first sets
				// prevCRLF, the second sends PONG and clears it.
				if (prevCRLF) {
					try {
						if (logKeepAlive.isDebugEnabled())
							logKeepAlive.debug(name + " incoming PING, send PONG");
						write(PONG);
					} catch (Throwable e) {
						if (logKeepAlive.isErrorEnabled())
							logKeepAlive.error(name + " sending PONG error", e);
						closeStreams(); // call by thread if something wrong
					}
					prevCRLF = false;
				} else {
					if (logKeepAlive.isDebugEnabled())
						logKeepAlive.debug(name + " incoming half PING");
					prevCRLF = true;
				}
			} else {
				if (logKeepAlive.isDebugEnabled()) {
					logKeepAlive.debug(name + " incoming PONG");
				}
				// Client side: a single CRLF counts as PONG and restarts the keep-alive timer.
				if (TcpTransport.CRLFKeepAlive) {
					startCRLFKeepAlive(TcpTransport.CRLFKeepAliveSendPingMs,
							TcpTransport.getCRLFKeepAliveWaitPongMs());
					prevCRLF = false;
				}
			}
		}
	}

	/**
	 * Closes streams and socket. Called by thread. connectionTable isn't
	 * cleared - right now.
	 */
	@Override
	synchronized void closeStreams() {
		// Closing is idempotent; the state is set to 4 directly, so state 2 is never set here.
		if (state >= CLOSING1) // closing or closed
			return;

		// stop keep-alive and mark closed
		stopCRLFKeepAlive();
		state = CLOSED; // closed

		// The key is cancelled before the channel is closed so the selector stops dispatching for
		// this connection.
		if (key != null) {
			key.cancel();
			key = null;
		}
		if (channel != null) {
			try {
				channel.close();
				channel = null;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Called by thread to close connection
	 */
	@Override
	void closeConnection() {
		// The table entry is removed after closing, so a concurrent sendRawMessage may still find
		// it and isClosed() makes it open a new one.
		closeStreams(); // call by thread if something wrong

		// delete from outgoing connections
		TcpTransport.connectionTable.remove(this);
	}
}
