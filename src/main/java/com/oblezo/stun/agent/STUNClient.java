/*
 * Sends one STUN binding request to a server and reports either the first parsed reply or a
 * timeout through STUNClientCallback. sendBindRequest sends the request at once, then schedules
 * retransmissions with doubling intervals, an overall timeout and a receive loop, all on one
 * shared pool. close() is the single gate: whichever of the receive loop or the timeout calls it
 * first reports, and the other is silenced. An optional Exchanger blocks the caller until that
 * report. The socket is either supplied by the caller, and left open, or created and closed here.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.STUNParserException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STUNClient {
  static final Logger log = LoggerFactory.getLogger("STUNClient");
  /**
   * One pool of 5 threads is shared by every client.
   */
  static ScheduledExecutorService ses = Executors.newScheduledThreadPool(5);

  // -------------------------------------------------------------
  volatile DatagramSocket socket;
  volatile boolean internalSocket;
  InetSocketAddress stunServer;

  STUNClientCallback callback;
  volatile boolean closed;
  int timeoutMs;

  // algorithm configuration parameters
  int maxSendCounter = 7;
  int firstRetransmission = 500;
  int maxRetransmission = 4000;

  // set by client
  Object userData;
  // set by client
  Exchanger exchanger;

  volatile DatagramPacket requestDatagram;
  volatile int sendCounter;
  volatile int retransmission;
  volatile ScheduledFuture<?> responseTimeoutFuture;
  volatile ScheduledFuture<?> retransmissionFuture;

  /**
   * A supplied socket is never closed by close(); only its SO_TIMEOUT is changed while the receive
   * loop runs.
   */
  public STUNClient(DatagramSocket s, InetAddress serverAddress, int serverPort, STUNClientCallback c, int timeoutMs, Object userData) throws SocketException {
    this.socket = s;
    this.internalSocket = false;
    this.stunServer = new InetSocketAddress(serverAddress, serverPort);
    this.callback = c;
    this.timeoutMs = timeoutMs;
    this.userData = userData;
    if (timeoutMs <= 0)
      throw new IllegalArgumentException("timeoutMs cannot be zero or negative");
    if (c == null)
      throw new IllegalArgumentException("STUNClientCallback must be set");
  }

  /**
   * STUN client with internal socket
   */
  public STUNClient(InetAddress localAddress, int localPort, InetAddress serverAddress, int serverPort, 
		  STUNClientCallback c, int timeoutMs, Object userData) throws SocketException {
		// The socket is owned by this client: internalSocket makes close() close it.
		this.socket = new DatagramSocket(localPort, localAddress);
		this.internalSocket = true;
		this.stunServer = new  InetSocketAddress(serverAddress, serverPort);
		this.callback = c;
		this.timeoutMs = timeoutMs;
		this.userData = userData;
		if (timeoutMs <= 0)
			throw new IllegalArgumentException("timeoutMs cannot be zero or negative");
		if (c == null)
			throw new IllegalArgumentException("STUNClientCallback must be set");
}

  
  /**
   * Synchronized so that only the first caller gets true; futures are cancelled without
   * interrupting a running task.
   */
  private synchronized boolean close() {
    if (closed)
      return false;
    closed = true;
    if (internalSocket) {
		socket.close();
    }
    if (responseTimeoutFuture != null)
      responseTimeoutFuture.cancel(false);
    if (retransmissionFuture != null)
      retransmissionFuture.cancel(false);
    return true;
  }

  /**
   * If it fires before a response, the client reports a timeout, and exchange(null) releases a
   * caller blocked in sendBindRequest.
   */
  Runnable responseTimeoutProc = new Runnable() {
    public void run() {
      if (close()) {
        callback.responseTimeout(userData);
        if (exchanger != null) {
          try {
            exchanger.exchange(null);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  };

  /**
   * Send errors are ignored; the chain stops once closed or after maxSendCounter sends in all.
   */
  Runnable retransmissionProc = new Runnable() {
    public void run() {
      if (closed)
        return;
      // todo there still can be a problem with socket closing in other thread during send() 
      try {
        socket.send(requestDatagram);
      } catch (Throwable th) {
      }
      if (++sendCounter >= maxSendCounter)
        return;
      // The cap is checked before doubling, so with a first value of 500 and a cap of 3000 the
      // intervals go 1000, 2000, 4000 and then stay at 4000.
      if (retransmission < maxRetransmission) {
        retransmission = retransmission * 2;
      }
      retransmissionFuture = ses.schedule(retransmissionProc, retransmission, TimeUnit.MILLISECONDS);
    }
  };

  Runnable waitResponseProc = new Runnable() {
    public void run() {
      int prevSoTimeout = 0;
      {
		try {
			prevSoTimeout = socket.getSoTimeout();
			// The short timeout lets the loop re-check closed.
			socket.setSoTimeout(250);
		} catch (SocketException e) {
			log.error("Cannot set so timeout", e);
			return;
		}
      }
      byte[] buff = new byte[1024];
      DatagramPacket dp = new DatagramPacket(buff, buff.length);
      while (!closed) {
        try {
          socket.receive(dp);
          STUNMessage m = STUNMessage.parse(dp.getData(), 0, dp.getLength());
          if (m == null) {
            log.error("stun parser return null");
            // A fresh packet restores the full buffer length after a bad datagram.
            dp = new DatagramPacket(buff, buff.length);
            continue;
          }
          // Any STUN message that parses is taken as the reply; transaction IDs are not compared.
          if (close()) {
            callback.response(m, userData);
            if (exchanger != null) {
              try {
                exchanger.exchange(null);
              } catch (InterruptedException e) {
              }
            }
          }
        } catch (STUNParserException pe) {
          log.error("stun parser error", pe);
          dp = new DatagramPacket(buff, buff.length);
          continue;
        } catch (java.net.SocketTimeoutException stoe) {
        	log.debug("waitResponseProc - so timeout");
        	continue;
        } catch (Throwable th) {
          if (!closed) {
            log.error("receive error", th);
          }
        }
        // Reached after a reported reply or an unexpected error, which ends the loop.
        break;
      }
      // An internal socket has already been closed by close(), so only a supplied socket gets its
      // timeout back.
      if (!internalSocket) {
        try {
          socket.setSoTimeout(prevSoTimeout);
        } catch (SocketException e) {
        }
      }
    }
  };

/**
 * One shot - sendBindRequest can be called only once
 * @param exchange block until a response or timeout is reported
 */
  public void sendBindRequest(boolean exchange) throws IOException {

    if (exchange) {
      // Created before any task is scheduled, so both report paths see it.
      exchanger = new Exchanger();
    }

    ByteBuffer bb = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID()).create();
    requestDatagram = new DatagramPacket(bb.array(), bb.limit());
    requestDatagram.setSocketAddress(stunServer);
    // The first send runs on the caller's thread; if it throws, nothing has been scheduled yet.
    socket.send(requestDatagram);
    sendCounter = 1;
    retransmission = firstRetransmission;
    retransmissionFuture = ses.schedule(retransmissionProc, retransmission, TimeUnit.MILLISECONDS);
    responseTimeoutFuture = ses.schedule(responseTimeoutProc, timeoutMs, TimeUnit.MILLISECONDS);
    // start waiting for response
    ses.execute(waitResponseProc);
    // wait for exchanger
    if (exchanger != null) {
      try {
        // Blocks until the reporting thread calls exchange too; if exchange is false, the method
        // returns at once.
        exchanger.exchange(null);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Maximum number of request transmissions
   */
  public void setMaxSendCounter(int maxSendCount) {
    // Fields are read when tasks run, and firstRetransmission is read in sendBindRequest, so set
    // them before that call.
    this.maxSendCounter = maxSendCount;
  }

  public int getMaxSendCounter() {
    return maxSendCounter;
  }

  public void setFirstRetransmission(int firstRetransmission) {
    this.firstRetransmission = firstRetransmission;
  }

  public int getFirstRetransmission(){
    return firstRetransmission;
  }

  public void setMaxRetransmission(int maxRetransmission) {
    this.maxRetransmission = maxRetransmission;
  }

  public int getMaxRetransmission() {
    return maxRetransmission;
  }
}
