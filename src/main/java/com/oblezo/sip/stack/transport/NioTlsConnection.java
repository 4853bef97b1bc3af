/*
 * Runs one SIP connection over TLS on a non-blocking SocketChannel that a shared selector thread
 * drives. Outgoing messages wait as byte arrays in outQueue; channelWrite wraps them with the
 * SSLEngine into outBuf and writes them to the socket. Incoming bytes collect in inBuf,
 * channelRead unwraps them into inPlain, and the ChunkParser turns them into parsedMessage and
 * parsedKeepAlive callbacks. Handshake steps are taken from both sides: channelWrite sends
 * handshake records and channelRead asks for write interest when the engine needs to send. Closing
 * has two steps: closeStreams marks CLOSING1, channelWrite then sends close_notify as CLOSING2,
 * and doWrite calls closeFinish once that record is fully flushed.
 */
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

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;

public class NioTlsConnection extends NioConnection implements ChunkParserListener {
	
	
	// loggers
	private static Logger logConn = TlsTransport.logConn;
	private static Logger logSend = TlsTransport.logSend;
	private static Logger logRecv = TlsTransport.logRecv;
	private static Logger logKeepAlive = TlsTransport.logKeepAlive;
	private static Logger logSsl = TlsTransport.logSsl;
	
	/** decrypted incoming bytes */
	ByteBuffer inPlain;
	
	/** head of outQueue being wrapped; kept until wrap() has consumed all of its bytes */
	ByteBuffer outMsg;
	
	// TLS
	ByteBuffer emptyBuf = ByteBuffer.wrap(new byte[0] );
	/**
	 * One engine per connection holds the handshake and session state; every wrap() and unwrap()
	 * of this connection goes through it.
	 */
	SSLEngine sslEngine;
	
	/** common part of incoming and outgoing connection */
	private NioTlsConnection(boolean asServer, TransportInfo transportInfo) throws SipException {
		super(false, asServer, TcpTransport.idGenerator.incrementAndGet() );
		TlsTransport.resetExpiredTime(this);

		this.transportInfo = transportInfo;
		remoteHost = transportInfo.getCurrentAddress().getAddress();
		
		remotePort = transportInfo.getCurrentAddress().getPort();
		
		// TLS part; the peer is named by the host it was looked up by (its address when there is
		// none), without a reverse lookup
		sslEngine = TlsTransport.getSSLContext().createSSLEngine(new InetSocketAddress(remoteHost, remotePort).getHostString(), remotePort);
		// Only the server side may demand a client certificate; the outgoing side always runs in
		// client mode and checks that the server certificate is issued to the peer host.
		if (asServer ) {
			sslEngine.setUseClientMode(false);
			sslEngine.setNeedClientAuth(TlsTransport.getNeedClientAuth() );
		} else {
			sslEngine.setUseClientMode(true);
			SSLParameters sslParameters = sslEngine.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslEngine.setSSLParameters(sslParameters);
		}
		
		// Buffers are at least bufferSize and at least what the engine's session reports, because
		// unwrap() into a smaller inPlain gives BUFFER_OVERFLOW, which channelRead treats as
		// fatal.
		int appSize = Math.max(bufferSize, sslEngine.getSession().getApplicationBufferSize() );
		int packetSize = Math.max(bufferSize, sslEngine.getSession().getPacketBufferSize() );
		
		// inBuf stays in fill mode between reads and holds any partial TLS record left over from
		// the last read.
		inBuf = ByteBuffer.allocateDirect(packetSize);
		outBuf = ByteBuffer.allocateDirect(packetSize);
		// outBuf is kept in drain mode between calls; flipping the empty buffer gives remaining()
		// == 0, which write() and channelWrite read as "no record pending".
		outBuf.flip();
		
		inPlain = ByteBuffer.allocateDirect(appSize);

		// queue of messages
		outQueue = new ArrayBlockingQueue<byte[]>(NioConnection.maxOutMessagesPerCon);
		// message parser
		parser = new ChunkParser(this, bufferSize, maxSipHeaderLength);
	}
	
	/** create outgoing connection */
	NioTlsConnection(TransportInfo transportInfo) throws IOException, SipException {
		this(false, transportInfo);
		
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		
		logConn.debug(name + " created outgoing " + transportInfo);
		
		localHost = transportInfo.getCurrentAddressListenPoint().getAddress(); // listenPointAddress;
		// The real local port is known only after the connect completes, so it is 0 until then.
		localPort = 0;
		// Binding to port 0 on the listen point's address picks a free ephemeral port while
		// keeping the source address of that listen point.
		channel.socket().bind(new InetSocketAddress(localHost, 0) );
		
		/** client must wait for connection finish */
		boolean connected = channel.connect(new InetSocketAddress(remoteHost, remotePort) );
		// A non-blocking connect() returns true only when it completes at once; otherwise the
		// connection stays OPENING until OP_CONNECT calls finishConnect, and sendRawMessage checks
		// this state to pick startConnect or startWrite.
		if (!connected) {
			state = OPENING; // connecting
		} else {
			// connected without blocking - e.g. in the same machine
    	    logConn.debug(name + " connected (without blocking)");
    	    state = OPEN; // active
    	    // Write interest lets channelWrite start the client-side handshake, because a
    	    // client-mode engine begins by needing to wrap.
    	    NioTlsTransport.selectorThread.setInterestOps(this, SelectionKey.OP_READ + SelectionKey.OP_WRITE);
    	    
    	    // send PING and wait PONG
    	    if (TlsTransport.getCRLFKeepAlive()) {
		        startCRLFKeepAlive(TlsTransport.getCRLFKeepAliveSendPingMs(), TlsTransport.getCRLFKeepAliveWaitPongMs() );
    	    }
		}
	}
	
	/** create connection for received incoming socket channel */
	NioTlsConnection(SocketChannel channel, NioListenPoint listenPoint) throws IOException, SipException	{
		// For an accepted socket, the peer's address and port become the TransportInfo under which
		// the connection is filed.
		this(true, new TransportInfo(channel.socket().getInetAddress(), channel.socket().getPort(), listenPoint) );
		this.channel = channel;
		localHost = channel.socket().getLocalAddress();
		localPort = channel.socket().getLocalPort();
		
	    // No handshake step is taken here; the server-mode engine waits for the client's first
	    // record, which channelRead unwraps.
	    state = OPEN; // active
	    logConn.debug(name + " created incoming");
	}
	
	@Override
	void startRead() {
		// Read interest only, since the server side of TLS must receive the client's hello before
		// it has anything to send.
		NioTlsTransport.selectorThread.register(this, SelectionKey.OP_READ);
	}
	
	void startConnect() throws ClosedChannelException {
		NioTlsTransport.selectorThread.register(this, SelectionKey.OP_CONNECT);
	}
	
	/**
	 * Used when the constructor's connect() completed at once; it sets the local address and arms
	 * read and write so the handshake starts.
	 */
	void startWrite() {
		// bypass connect state
		state = OPEN; // active
		// connection to server created
		localHost = channel.socket().getLocalAddress(); // listenPointAddress;
		localPort = channel.socket().getLocalPort();
		NioTlsTransport.selectorThread.setInterestOps(this, SelectionKey.OP_READ + SelectionKey.OP_WRITE);
	}

	/**
	 * finish connect to other side
	 */
	@Override
	void finishConnect() {
		// A connect event for a connection that was already closed is dropped.
		if (state == CLOSED) return; // closed
	    TlsTransport.resetExpiredTime(this);

		try {
			// finishConnect() returning false means the connect is still pending; here that is
			// treated the same as a failure.
			if (!channel.finishConnect()) throw new IOException(name + " finish connect");
		} catch (IOException e) {
	    	logConn.error(name + " connect error " + e.getMessage() );
	    	TransportManager.transportError(transportInfo, new RuntimeException("cannot finish connect"));
	    	closeStreams();
	    	return;
	    }
		
	    state = OPEN; // active
	    localPort = channel.socket().getLocalPort();
	    logConn.debug(name + " connected");
	    if (TlsTransport.CRLFKeepAlive ) {
	        startCRLFKeepAlive(TlsTransport.CRLFKeepAliveSendPingMs, TlsTransport.CRLFKeepAliveWaitPongMs );
	    }
	    
	    // Read and write together, so channelWrite can send the client hello right away.
	    NioTlsTransport.selectorThread.register(this, SelectionKey.OP_READ +SelectionKey.OP_WRITE );
	}
	
	/**
	 * Write to TCP/TLS connect
	 * @throws InterruptedException 
	 */
	@Override
	void write(byte[] bytes) throws IOException, InterruptedException {
		// Once closing has begun, new messages are dropped without error.
		if (state >= CLOSING1) {
			logConn.debug(name + " write - ignored: closing/closed");
			return;
		}
		
		// try to write directly
		if (outQueue.isEmpty() && isOpen() ) {
			synchronized (writeSync) {
				if (outQueue.isEmpty() && outBuf.remaining() == 0 ) {
					logConn.debug(name + " write direct");
			        // write data to queue
			        outQueue.put(bytes);
			        channelWrite();
			        return;
			    }
			}
		}
		
		boolean wasStop = false;
		long startTime = 0;
		// Only for logging: when the queue is full, put() below blocks, and the time spent waiting
		// is logged.
		if (outQueue.remainingCapacity() == 0) {
			wasStop = true;
			startTime = System.currentTimeMillis();
			logConn.debug(name + " write queue is full");
		} else {
			logConn.debug(name + " write queue free=" + outQueue.remainingCapacity() );
		}
		
		// write data to queue
		outQueue.put(bytes);
		
		if (wasStop) {
			logConn.debug(name + " write queue delay=" + (System.currentTimeMillis() - startTime) );
		}
		
		// key is null until the channel is registered with the selector; after that, adding
		// OP_WRITE makes the selector call channelWrite for the queued message.
		if (key != null) {
			if ((key.interestOps() & SelectionKey.OP_WRITE) == 0) {
				NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE );
			}
		}
	}
	
	@Override
	/** parsedMessage() checks Via of incoming requests */
	public void parsedMessage(SipMessage msg) {
		// reset half received CRLF
	    prevCRLF = false;
	    
	    msg.lock();
	    try {
	    	if (msg.isRequest() ) {
	    		TransportManager.checkViaReceived((SipRequest)msg, transportInfo);
	    	}
	    } catch (SipException e) {
	    	logRecv.error(name + " check via error: ", e);
	    	TransportManager.transportError(transportInfo, new RuntimeException("check via error") );
	    	closeStreams();
	    }
	    
	    if (logRecv.isDebugEnabled() ) {
	    	logRecv.debug(printReceivedMessage(msg.toString() ) );
	    } else if (logRecv.isInfoEnabled() ) {
	    	logRecv.info(name + " received " + transportInfo + " message:" + msg.toShortString(true) );
	    }
	    
	    TlsTransport.receiveMessagesNumber.incrementAndGet();
	    TransportManager.core.incomingMessage(msg, transportInfo );
	}

	@Override
	public void parsedKeepAlive() {
		if (!TlsTransport.CRLFKeepAlive ) {
			logKeepAlive.warn(name + " incoming CRLF ignored");
			return;
		}

	    // A CRLF received on the server side is half of a CRLFCRLF ping: the first sets prevCRLF,
	    // and the second is answered with PONG and clears the flag.
	    if (openAsServer ) {
	        if (prevCRLF ) {
	            // send PONG to client
	            try {
		            if (logKeepAlive.isDebugEnabled() )
		            	logKeepAlive.debug(name + " incoming PING, send PONG" );
			        write(PONG);
	            } catch (Throwable e) {
	            	logKeepAlive.error(name + " sending PONG error",  e);
	            	closeStreams();
	            }
	            prevCRLF = false;
	        } else {
	            if (logKeepAlive.isDebugEnabled() )
	            	logKeepAlive.debug(name + " incoming half PING" );
	            prevCRLF = true;
	        }
	    } else {
	        // client receive PONG
	    	if (logKeepAlive.isDebugEnabled() ) {
	    		logKeepAlive.debug(name + " incoming PONG" );
	    	}
		    if (TlsTransport.CRLFKeepAlive ) {
		        startCRLFKeepAlive(TlsTransport.CRLFKeepAliveSendPingMs, TlsTransport.getCRLFKeepAliveWaitPongMs() );
		        prevCRLF = false;
		    }
	    }
	}
	
	/**
	 * Returns the bytes written, or -1 when the connection is gone or was just finished; every
	 * caller stops on a negative result.
	 */
	int doWrite() {
		try {
			int written = channel.write(outBuf);
			// close_notify fully sent
			if (state == CLOSING2 && outBuf.remaining() == 0) {
				// In CLOSING2 the only record in outBuf is close_notify, so an empty buffer means
				// the close can be completed.
				closeFinish();
				return -1;
			}
			return written;
		} catch (ClosedChannelException e) {
			logConn.warn(name + " write socket: closed ");
			TransportManager.transportError(transportInfo, new RuntimeException("wrote: channel closed") );
			closeStreams();
			return -1;
		} catch (IOException e) {
			logConn.error(name + " write socket error", e);
			TransportManager.transportError(transportInfo, new RuntimeException("write error") );
			closeStreams();
			return -1;
		}
	}
	
	/**
	 * write from SSL engine
	 */
	@Override
	void channelWrite() {
		// Steps each round: flush a pending record, run engine tasks, wait for read input, send
		// handshake records, send close_notify, and only then wrap application data. outBuf must
		// be empty before any wrap() because wrap() starts with clear().
		while (true) {
			logConn.debug(name + " channelWrite" );
			int remaining = outBuf.remaining();
			
			if (remaining > 0) {
				logConn.debug(name + " try write remain " + remaining);
				int written = doWrite();
				if (written < 0) return;
				remaining = outBuf.remaining();
				if (remaining > 0) {
					logConn.debug(name + " write socket: " + written + " remain: " + remaining );
					NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
					return;
				}
				// Everything was flushed, so loop again and let the engine status pick the next
				// step.
				continue;
			}
			
			SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
			logSsl.debug( "write hsStatus=" + hsStatus);
			
			if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				logSsl.debug( "execute delegated tasks");
				Runnable task;
				while ( (task=sslEngine.getDelegatedTask() ) != null) {
					task.run();
				}
				continue;
			}
			
			if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
				logSsl.debug(name + " write stopped, waiting NEED_UNWRAP");
				// The engine needs peer data before it can continue; channelRead resumes and sets
				// write interest again when needed.
				return;
			}
			
			if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
				try {
					outBuf.clear();
					// Handshake records need no application data, so an empty source buffer is
					// wrapped.
					SSLEngineResult res = sslEngine.wrap(emptyBuf, outBuf);
					logSsl.debug(name + " handshake wrap()" + res);
					outBuf.flip(); // for channel.write()
				} catch (SSLException e) {
					logSsl.error(name + " wrap exception", e);
					closeStreams();
					return;
				}
				int written = doWrite();
				if (written < 0) return;
				if (outBuf.remaining() > 0) {
					logConn.debug(name + " write socket: " + written + " remain: " + outBuf.remaining() );
					NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
					return;
				}
				logConn.debug(name + " write socket: " + written + " complete");
				continue;
			}
			
			// Reached only with outBuf empty and no handshake step pending; closeOutbound()
			// followed by wrap() produces the close_notify record.
			if (state == CLOSING1) { // closing
				// outgoing all data already wrote
				try {
					sslEngine.closeOutbound();
					outBuf.clear();
					SSLEngineResult res = sslEngine.wrap(emptyBuf, outBuf);
					logSsl.debug(name + "closeStreams wrap() " + res );
					outBuf.flip(); // for channel.write()
				} catch (SSLException e) {
					logSsl.error(name + " wrap exception", e);
					closeFinish();
					return;
				}
				// CLOSING2 makes doWrite call closeFinish once this record has fully left outBuf.
				state = CLOSING2; // sending close_notify
				
				int written = doWrite();
				if (written < 0) return;
				logConn.debug(name + " write closeStreams: " + written + " remain: " + outBuf.remaining());
				// doWrite already finished the close if the whole record went out, so reaching
				// this line means part of close_notify is still waiting for a writable socket.
				NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
				return;
			}
		
			
			// Application data is wrapped only while no handshake is in progress; a handshake
			// status returned by wrap() ends this loop so the outer loop can handle it.
			while (state == OPEN && !outQueue.isEmpty() && hsStatus ==  SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
				// take data from queue
				byte[] msg = outQueue.peek();
				// outMsg keeps its position across calls, because one wrap() takes at most one
				// record's worth of plaintext. For example, with a 16384-byte record limit, a
				// 40000-byte message needs three wraps: 16384, 16384 and 7232 bytes.
				if (outMsg == null) outMsg = ByteBuffer.wrap(msg);
				SSLEngineResult res;
				SSLEngineResult.Status status;
				try {		
					outBuf.clear();
					res = sslEngine.wrap(outMsg, outBuf);
					logSsl.debug(name + " main wrap() " + res );
					outBuf.flip(); // for channel.write()
					hsStatus = res.getHandshakeStatus();
					status =res.getStatus();
				} catch (SSLException e) {
					logSsl.error(name + " wrap exception", e);
					closeStreams();
					return;
				}
				
				if (status == SSLEngineResult.Status.CLOSED) {
					logSsl.debug( name + " closed by other side");
					closeStreams();
					return;
				}

				if (status == SSLEngineResult.Status.BUFFER_OVERFLOW
						|| status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					logSsl.error( name + " write buffer " + status.name() );
					closeStreams();
					return;
				}
				
				if (!outMsg.hasRemaining()) {
					// remove sent message from queue
					outQueue.poll();
					outMsg = null;
					
					// Messages of 4 bytes or fewer, such as a CRLFCRLF ping, are not logged as
					// sent messages.
					if (msg.length > 4) {
						if (logSend.isDebugEnabled() ) {
							logSend.debug(printSendMessage(new String(msg) ) );
						} else if (logSend.isInfoEnabled() ) {
							logSend.info(name + " send " + msg.length + " bytes");
						}
					}
				}
				
				// A record is written only when wrap() produced one; if the socket takes only part
				// of it, the rest is sent on the next OP_WRITE before anything else is wrapped.
				if (res.bytesProduced() > 0) {
					int written = doWrite();
					if (written < 0) return;
					if (outBuf.remaining() > 0) {
						logConn.debug(name + " write socket: " + written + " remain: " + outBuf.remaining() );
						NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
						return;
					}
					logConn.debug(name + " write socket: " + written + " complete");
				}
			}
			
			// A state of closing or later runs the loop again, so the close_notify branch above is
			// reached.
			if (state < CLOSING1) {
				// main write cycle done
				return;
			}
		}
	}

	/**
	 * write from socket to SSL engine
	 */
	@Override
	void channelRead() {
		int read;
		try {
			// New bytes are added after any partial record that an earlier unwrap() left at the
			// start of inBuf.
			read = channel.read(inBuf);
		} catch (IOException e) {
			logConn.debug(name + " read exception", e);
			closeStreams();
			return;
		}
		
		// The peer closed the TCP stream, so the connection is closed.
		if (read == -1) {
			logConn.debug(name + " read: EOF");
			closeStreams();
			return;
		}
		
		SSLEngineResult.HandshakeStatus hsStatus = null;
		
		if (read > 0) {
			logConn.debug(name + " read: " + read);
			// flip buffer for unwrap()
			inBuf.flip();
			
			while (true) {
				SSLEngineResult res;
				int remaining;
				try {
					// data always accumulates from begin of buffer
					inPlain.clear();
					// unwrap() from inBuf to inPlain
					res = sslEngine.unwrap(inBuf, inPlain);
					// after unwrap() inBuf position points to data not consumed by unwrap()
					remaining = inBuf.remaining();
					// compact buffer
					inBuf.compact();
					// inPlain position point to produced bytes
				} catch (SSLException e) {
					logSsl.error(name + " unwrap exception", e);
					closeStreams();
					return;
				}
				
				hsStatus = res.getHandshakeStatus();
				SSLEngineResult.Status status = res.getStatus();
				
				if (status == SSLEngineResult.Status.CLOSED) {
					logSsl.debug( name + " closed by other side");
					closeStreams();
					return;
				}

				if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					logSsl.debug( name + " unwrap buffer overflow");
					closeStreams();
					return;
				}
				
				// Only part of a record has arrived; it stays in inBuf, which is already
				// compacted, and the next read adds the rest.
				if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					logSsl.debug( name + " read buffer underflow");
					// read more data
					break;
				}

				// Delegated tasks run on the selector thread; the status is read again afterwards
				// so the interest choice below sees the state after the tasks.
				if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
					logSsl.debug( name + " read exec tasks");
					Runnable task;
					while ( (task=sslEngine.getDelegatedTask() ) != null) {
						task.run();
					}
					hsStatus = sslEngine.getHandshakeStatus();
					logSsl.debug(name + " after tasks hsStatus=" + hsStatus);
				}

				if (res.bytesProduced() > 0) {
					try {
						logConn.debug(name + " parse " + res.bytesProduced() + " bytes");
						parser.parse(inPlain);
					} catch (SipException e) {
						logConn.debug(name + "parse exception",  e);
						closeStreams();
						return;
					}
				}

				// Each unwrap() takes one record. For example, if a read brought two records and
				// half of a third, the first two rounds unwrap one record each, and the third
				// round gets BUFFER_UNDERFLOW and stops.
				if (remaining == 0) {
					break;
				}

				logConn.debug(name + " input buffer remain=" + remaining);
				// prepare input buffer for next unwrap()
				inBuf.flip();
			}
		} else {
			logConn.warn(name + " read: 0");
			
		}
		
		int opInterest;
		// Write interest is needed when the engine has a handshake record to send, or when the
		// handshake just finished while messages were waiting in the queue.
		if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP
				|| (hsStatus == SSLEngineResult.HandshakeStatus.FINISHED && !outQueue.isEmpty() ) ) {
			opInterest = SelectionKey.OP_READ + SelectionKey.OP_WRITE;
		} else {
			opInterest = SelectionKey.OP_READ;
		}

		// addInterestOps only adds interest, so write interest that was set earlier is kept.
		NioTlsTransport.selectorThread.addInterestOps(this, opInterest);
	}

	
	@Override
	synchronized void closeStreams() {
		logConn.debug(name + " closeStreams");
		
		// Calling this more than once has no further effect; the first call decides how the
		// connection is closed.
		if (state >= CLOSING1) return; // closing or closed
		
		stopCRLFKeepAlive();
		
		// There is no TLS session yet while still connecting, so no close_notify is sent and the
		// socket is closed directly.
		if (state == OPENING) { // still connecting
			closeFinish();
			return;
		}

		if (channel == null || !channel.isOpen() ) {
			closeFinish();
			return;
		}

		try {
			// The actual close is deferred: channelWrite sees CLOSING1, sends close_notify, and
			// doWrite calls closeFinish once it is flushed.
			state = CLOSING1; // closing
			if (key != null) {
				if ( (key.interestOps() & SelectionKey.OP_WRITE) == 0) {
					NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE );
				}
			}
		} catch (Throwable e) {
			logConn.error(name + " closeStreams error", e);
			closeFinish();
		}
	}
	
	synchronized void closeFinish() {
		logConn.debug(name + " closeStreams finished");
		state = CLOSED; // closed
		if (key != null) {
			// Cancelling the key stops the selector from dispatching further events to this
			// connection.
			key.cancel();
			key = null;
		}

		try {
			channel.close();
			channel = null;
		} catch (IOException e) {}
	}
	
	/** close all streams and remove the connection from the table */
	@Override
	void closeConnection() {
		closeStreams();
		// The connection leaves the table at once, even though the close may still finish later on
		// the selector thread.
		TlsTransport.connectionTable.remove(this);
	}
}
