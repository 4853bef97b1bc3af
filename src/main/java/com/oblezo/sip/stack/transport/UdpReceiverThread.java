package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;

import org.slf4j.Logger;

/**
 * Singola istanza di Thread per ascoltare su un unico UdpListenPoint
 */
public class UdpReceiverThread extends Thread {

	final static int SIP_MESSAGE_MAX_SIZE_KB = 20; // Kbyte
	private final static Logger logRecvThread = UdpTransport.logRecvThread;
	private final static Logger logRecv = UdpTransport.logRecv;
	UdpListenPoint udpListenPoint;
	boolean pleaseStop;
	boolean pleaseNotify;
	boolean stopped;
	/**
	 * A single buffer is reused for every receive; each datagram is copied out before it is
	 * queued, because the next receive overwrites the buffer. Longer datagrams are truncated to 20
	 * KB.
	 */
	byte[] buffer = new byte[SIP_MESSAGE_MAX_SIZE_KB * 1024];

	/**
	 * UdpListenPoint è per IPv4 o per IPv6 e uno solo per trasporto
	 */
	public UdpReceiverThread(UdpListenPoint udpListenPoint) {
		super("UdpReceiverThread listen point=" + udpListenPoint.localHost.getHostAddress() + ":" + udpListenPoint.localPort);
		this.udpListenPoint = udpListenPoint;
	}

	/**
	 * NOTA: dopo aver creato un SocketThread devo chiamare start subito dopo.
	 */
	@Override
	public void run() {
		if (logRecvThread.isDebugEnabled())
			logRecvThread.debug(getName() + " started");
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		while (!pleaseStop) {
			try {
				// receive shrinks the packet length to the size of the last datagram, so the
				// length must be reset to the full buffer every time.
				dp.setLength(buffer.length);
				udpListenPoint.inOutSocket.receive(dp);
			} catch (InterruptedIOException iioe) {
				// da controllare... non dovrebbe essere possibile questo
				// timeout
				// il SO dice che questo timeout è possibile
				// lascio il codice qui per rendermene conto
				continue;
			} catch (IOException ioe) {
				// pleaseStop closes the socket to unblock receive, which makes receive throw; that
				// error is expected and not logged.
				if (!pleaseStop) {
					logRecv.error(getName() + " inSocket.receive error: ", ioe);
				}
				continue;
			}
			byte[] message;
			TransportInfo ti;
			try {
				int length = dp.getLength();
				if (length == 0) {
					logRecv.info("dropped packet with zero length");
					continue;
				}
				message = new byte[length];
				System.arraycopy(buffer, 0, message, 0, message.length);
				ti = new TransportInfo(dp.getAddress(), dp.getPort(), udpListenPoint);
				ti.setData(message);
			} catch (Throwable ex) {
				logRecv.error("buffer copy", ex);
				continue;
			}
			try { // se il debug è attivo
				if (logRecv.isDebugEnabled()) {
					StringBuffer buff = new StringBuffer();
					buff.append("\r\n========== Received =========\r\n");
					buff.append("= transport UDP\r\n");
					buff.append("= remote ").append(dp.getAddress().getHostAddress()).append(':').append(dp.getPort()).append("\r\n");
					buff.append("= local ").append(udpListenPoint.localHost.getHostAddress()).append(':').append(udpListenPoint.localPort)
							.append("\r\n");
					buff.append("=============================\r\n");
					buff.append(new String(message));
					buff.append("===============================================================\r\n");
					logRecv.debug(buff.toString());
				}
			} catch (Throwable ex) {
				logRecv.error("message print", ex);
			}
			try { // metti nella coda
				UdpTransport.receiveMessagesNumber.getAndIncrement();
				// When the queue is full the message is dropped and logged, but it has already
				// been counted as received.
				UdpTransport.queue.put(ti);
			} catch (Throwable ex) {
				logRecv.error("queue error", ex);
			}
		}
		if (logRecvThread.isDebugEnabled())
			logRecvThread.debug(getName() + " stopped");
		stopped = true;
		// Without pleaseNotify, pleasePause could wait forever; setting it before stopping ensures
		// that this final notify is sent.
		if (pleaseNotify) {
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public void pleaseStop() {
		pleaseStop = true;
		udpListenPoint.inOutSocket.close();
	}

	/**
	 * Unlike pleaseStop, this does not close the socket, so it waits until a datagram or timeout
	 * ends the blocking receive.
	 */
	public synchronized void pleasePause() {
		pleaseNotify = true;
		pleaseStop = true;
		while (!stopped) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
	}

}
