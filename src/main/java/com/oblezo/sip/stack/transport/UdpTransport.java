/*
 * Manages the process-wide UDP transport: a set of bound listen points, each owning one
 * DatagramSocket used for both sending and receiving, plus shared socket options and send/receive
 * counters. Option setters push a new value to every open socket before storing it, and
 * addListenPoint applies the stored values to each new socket, so later points match earlier ones.
 * Outgoing SIP or raw bytes are sent from the socket of the listen point chosen in the
 * TransportInfo, and send failures go to TransportManager.transportError instead of being thrown.
 * Removing a point closes its socket first, then stops and joins its receiver thread.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpTransport
{
	/**
	 * Incoming queue shared by all listen points; it stays null until createUdpQueue is called.
	 */
	public static UdpQueue queue;

	/**
	 * These four defaults are applied to every socket opened by addListenPoint; the setters change
	 * both the live sockets and these values.
	 */
	private static int soTimeout = 1000;
	/**
	 * A value of -1 means the traffic class is never set on sockets, so they keep the platform
	 * default.
	 */
	private static int trafficClass = 1;
	private static int udpReceiveBufferSize = 262144;
	private static int udpSendBufferSize = 262144;

	protected static final Logger logSend = LoggerFactory.getLogger("UdpSend");
	protected static final Logger logRecv = LoggerFactory.getLogger("UdpRecv");
	protected static final Logger logRecvThread = LoggerFactory.getLogger("UdpRecvThread");
	protected static final Logger logParser = LoggerFactory.getLogger("UdpParser");
	protected static final Logger logParserThread = LoggerFactory.getLogger("UdpParserThread");
	protected static final Logger logTrafficClass = LoggerFactory.getLogger("UdpTrafficClass");

	private static final ListenPointList listenPoints = new ListenPointList();

	/**
	 * Counters for successful UDP sends and for receives; only the send counter is incremented in
	 * this class, and only after socket.send returns.
	 */
	static final AtomicLong sendMessagesNumber = new AtomicLong();
	static final AtomicLong receiveMessagesNumber = new AtomicLong();

	public static void createUdpQueue(int incomingUdpQueueSize)
	{
		queue = new UdpQueue(incomingUdpQueueSize);
	}

	/**
	 * True once at least one listen point is bound.
	 */
	public static boolean isOn()
	{
		return listenPoints.size() > 0;
	}

	public static int getTrafficClass() throws SipException
	{
		return trafficClass;
	}

	/**
	 * Sockets are updated first and the field last, so the first socket failure aborts with the
	 * stored value unchanged, though sockets before it keep the new class. Passing -1 skips the
	 * sockets but still stores -1, so later listen points also skip it.
	 */
	public static void setTrafficClass(int trafficClass) throws SipException
	{
		if (trafficClass != -1)
		{
			ListenPoint[] updLp = listenPoints.getAllListenPoints();
			for (ListenPoint lp : updLp)
			{
				try
				{
					DatagramSocket socket = ((UdpListenPoint)lp).inOutSocket;
					logTrafficClass.debug("set traffic class: " + Integer.toHexString(trafficClass));
					socket.setTrafficClass(trafficClass);
					logTrafficClass.debug("done");
				}
				catch (Throwable e)
				{
					throw new SipException("TRAFFIC_CLASS", e);
				}
			}
		}

		UdpTransport.trafficClass = trafficClass;
	}

	public static int getSoTimeout() throws SipException
	{
		return soTimeout;
	}

	/**
	 * Same order as setTrafficClass: every open socket gets the new timeout, and the stored value
	 * changes only if none of them fails.
	 */
	public static void setSoTimeout(int timeout) throws SipException
	{
		ListenPoint[] updLp = listenPoints.getAllListenPoints();
		for (ListenPoint lp : updLp)
		{
			try
			{
				((UdpListenPoint)lp).inOutSocket.setSoTimeout(timeout);
			}
			catch (Throwable e)
			{
				throw new SipException("SO_TIMEOUT", e);
			}
		}

		UdpTransport.soTimeout = timeout;
	}

	public static int getReceiveBufferSize() throws SipException
	{
		return udpReceiveBufferSize;
	}

	/**
	 * The new size goes to every open socket first; a failure stops the loop and leaves the stored
	 * default unchanged.
	 */
	public static void setReceiveBufferSize(int udpReceiveBufferSize) throws SipException
	{
		ListenPoint[] updLp = listenPoints.getAllListenPoints();

		for (ListenPoint lp : updLp)
		{
			try
			{
				((UdpListenPoint)lp).inOutSocket.setReceiveBufferSize(udpReceiveBufferSize);
			}
			catch (Throwable e)
			{
				throw new SipException("RECEIVE_BUFFER_SIZE", e);
			}
		}

		UdpTransport.udpReceiveBufferSize = udpReceiveBufferSize;
	}

	public static int getSendBufferSize() throws SipException
	{
		return udpSendBufferSize;
	}

	/**
	 * Mirrors setReceiveBufferSize for the send buffer.
	 */
	public static void setSendBufferSize(int udpSendBufferSize) throws SipException
	{
		ListenPoint[] updLp = listenPoints.getAllListenPoints();

		for (ListenPoint lp : updLp)
		{
			try
			{
				((UdpListenPoint)lp).inOutSocket.setSendBufferSize(udpSendBufferSize);
			}
			catch (Throwable e)
			{
				throw new SipException("SEND_BUFFER_SIZE", e);
			}
		}

		UdpTransport.udpSendBufferSize = udpSendBufferSize;
	}

	/**
	 * Returns false without opening anything if this address and port pair is already registered;
	 * a bind or option failure becomes a SipException naming the host and port.
	 */
	public static synchronized boolean addListenPoint(InetAddress address, int port) throws SipException
	{
		if (listenPoints.getListenPoint(address, port) != null)
			return false;

		DatagramSocket inOutSocket;

		try
		{
			inOutSocket = new DatagramSocket(port, address);
			inOutSocket.setReceiveBufferSize(udpReceiveBufferSize);
			inOutSocket.setSendBufferSize(udpSendBufferSize);
			inOutSocket.setSoTimeout(soTimeout);
			if (trafficClass != -1)
			{
				logTrafficClass.debug("set traffic class: " + Integer.toHexString(trafficClass));
				inOutSocket.setTrafficClass(trafficClass);
				logTrafficClass.debug("done");
			}
		}
		catch (SocketException e)
		{
			throw new SipException("Can't open udp socket: host=" + address + " port=" + port, e);
		}

		UdpListenPoint listenPoint = new UdpListenPoint(address, port, inOutSocket);

		if (listenPoints.addListenPoint(listenPoint))
		{
			return true;
		}
		else
		{
			throw new SipException("developing error: can't add listen point");
		}
	}

	/**
	 * Tries each port in order and returns the first one that gets a new socket. For range
	 * 5060..5062, if binding 5060 throws and 5061 is already a listen point (false), the result is
	 * 5062. Bind errors are ignored so the scan goes on. If fromPort is greater than toPort, the
	 * loop never runs and the method throws at once.
	 */
	public static int addListenPointSearchFreePort(InetAddress address, int fromPort, int toPort) throws SipException
	{
		for (int port = fromPort; port <= toPort; port++)
		{
			try
			{
				if (addListenPoint(address, port) == true)
					return port;
			}
			catch (SipException e)
			{
			}
		}

		throw new SipException("Can't open udp socket in port range: " + fromPort + ".." + toPort + " at host: " + address);
	}

	/**
	 * Returns false when no point matches. The socket is closed before the thread is asked to stop
	 * so a blocked receive wakes up, and join then waits for the thread to exit.
	 */
	public static synchronized boolean removeListenPoint(InetAddress address, int port) throws SipException
	{
		UdpListenPoint listenPoint = (UdpListenPoint)listenPoints.removeListenPoint(address, port);

		if (listenPoint == null)
			return false;

		// to interrupt socket.receive of running thread
		listenPoint.close();

		// stop running thread, possible the thread just handles received message
		listenPoint.receiverThread.pleaseStop();

		try
		{
			// wait stop thread
			listenPoint.receiverThread.join();
		}
		catch (InterruptedException e)
		{
		}

		return true;
	}

	public static void removeAllListenPoints()
	{
		// Works on a snapshot array, so removing points during the loop is safe, and each point's
		// error is ignored so the rest are still removed.
		final ListenPoint[] all = listenPoints.getAllListenPoints();

		for (ListenPoint listenPoint : all)
		{
			try
			{
				removeListenPoint(listenPoint.getAddress(), listenPoint.getPort());
			}
			catch (Throwable e)
			{
			}
		}
	}

	public static ListenPoint[] getListenPoints()
	{
		return listenPoints.getAllListenPoints();
	}

	public static ListenPoint[] getListenPoints(InetAddress address)
	{
		return listenPoints.getListenPoint(address);
	}

	public static ListenPoint getListenPoint(InetAddress address, int port)
	{
		return listenPoints.getListenPoint(address, port);
	}

	/**
	 * checkCurrentAddress returns an error text, or null when the current address can be used over
	 * UDP; a non-null text is logged and thrown before anything is sent.
	 */
	public static void sendMessage(SipMessage message, TransportInfo transportInfo, int timeoutMs) throws SipException
	{
		String error = transportInfo.checkCurrentAddress(Transport.UDP);
		if (error != null)
		{
			logSend.error("sendMessage " + error);
			throw new SipException(error);
		}

		TransportHostPort currentAddress = transportInfo.getCurrentAddress();
		DatagramSocket datagramSocket =  ((UdpListenPoint)transportInfo.getCurrentAddressListenPoint()).inOutSocket;

		try
		{
			byte[] messageBytes = message.getMessageAsBytes();

			// Only the first getMessageLength bytes of the byte array go into the datagram.
			DatagramPacket packet = new DatagramPacket(messageBytes,message.getMessageLength());
			packet.setAddress(currentAddress.getAddress());
			packet.setPort(currentAddress.getPort());

			if (logSend.isDebugEnabled())
			{
				StringBuffer msg = new StringBuffer();
				msg.append("\r\n").append("========== Send =============").append("\r\n");
				msg.append("= transport UDP").append("\r\n");
				msg.append("= remote ").append(currentAddress.getAddress().getHostAddress()).append(':').append(currentAddress.getPort()).append("\r\n");
				msg.append("= local ").append(datagramSocket.getLocalAddress().getHostAddress()).append(':').append(datagramSocket.getLocalPort()).append("\r\n");
				msg.append("=============================").append("\r\n");
				msg.append(new String(packet.getData(), 0, packet.getLength()));
				msg.append("===============================================================").append("\r\n");
				logSend.debug(msg.toString());
			}
			else
			{
				logSend.debug("Send: " + transportInfo + message.toShortString(true));
			}

			datagramSocket.send(packet);
			sendMessagesNumber.incrementAndGet();
		}
		catch (Throwable e)
		{
			logSend.error("Send error: " + transportInfo + " " + message.toShortString(true), e);
			TransportManager.transportError(timeoutMs, transportInfo, e);
		}
	}

	/**
	 * Same flow as sendMessage for caller-built bytes, with the whole array sent. The sent counter
	 * is not touched.
	 */
	public static void sendRawMessage(byte[] message, TransportInfo transportInfo, int timeoutMs) throws SipException
	{
		String error = transportInfo.checkCurrentAddress(Transport.UDP);
		if (error != null)
		{
			logSend.error("sendMessage " + error);
			throw new SipException(error);
		}

		TransportHostPort currentAddress = transportInfo.getCurrentAddress();
		DatagramSocket datagramSocket =  ((UdpListenPoint)transportInfo.getCurrentAddressListenPoint()).inOutSocket;

		try
		{
			DatagramPacket packet = new DatagramPacket(message,message.length);
			packet.setAddress(currentAddress.getAddress());
			packet.setPort(currentAddress.getPort());

			// A full dump is written only for payloads longer than 4 bytes; shorter ones get a
			// one-line debug entry.
			if (logSend.isDebugEnabled() && message.length > 4)
			{
				StringBuffer msg = new StringBuffer();
				msg.append("========== Send =============").append("\r\n");
				msg.append("= transport UDP").append("\r\n");
				msg.append("= remote ").append(currentAddress.getAddress().getHostAddress()).append(':').append(currentAddress.getPort()).append("\r\n");
				msg.append("= local ").append(datagramSocket.getLocalAddress().getHostAddress()).append(':').append(datagramSocket.getLocalPort()).append("\r\n");
				msg.append("=======").append("\r\n");
				msg.append(new String(message));
				msg.append("=======").append("\r\n");
				logSend.debug(msg.toString());
			}
			else if (logSend.isDebugEnabled())
			{
				logSend.debug("Send: " + transportInfo + " raw message");
			}

			datagramSocket.send(packet);
		}
		catch (Throwable e)
		{
			logSend.error("Send error: " + transportInfo + " raw message" + e);
			TransportManager.transportError(timeoutMs, transportInfo, e);
		}
	}

	/**
	 * isSent picks the sent counter (true) or the received counter (false).
	 */
	public static long getMessagesNumber(boolean isSent)
	{
		return isSent ? sendMessagesNumber.get() : receiveMessagesNumber.get();
	}

	/**
	 * Resets only the selected counter.
	 */
	public static void clearMessagesNumber(boolean isSent)
	{
		if (isSent)
			sendMessagesNumber.set(0);
		else
			receiveMessagesNumber.set(0);
	}
}
