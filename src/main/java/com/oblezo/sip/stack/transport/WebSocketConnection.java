/*
 * Client-side WebSocket connection that carries SIP messages over a plain or TLS socket.
 * openConnection binds locally, connects, performs the WebSocket upgrade with the "sip"
 * subprotocol and moves the state from OPENING to OPEN. run then blocks in the library read loop,
 * which calls back onMessage, onPong and onDisconnect. Received frames are parsed into SipMessage
 * objects and handed to TransportManager.core. A timer job, rescheduled on every pong, drives the
 * ping and pong-timeout callbacks. Closing is guarded by the CLOSED state, so the read thread's
 * end, a disconnect and a pong timeout can each trigger it safely.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipTimer;
import com.tinywebsocket.Http;
import com.tinywebsocket.WebSocket;
import com.tinywebsocket.WebSocketListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class WebSocketConnection extends Connection implements Runnable, WebSocketListener
{
	private static final Logger logSend = WebSocketTransport.logSend;
	private static final Logger logRecv = WebSocketTransport.logRecv;
	private static final Logger logConn = WebSocketTransport.logConn;
	private static final Logger logKeepAlive = WebSocketTransport.logKeepAlive;

	private WebSocket ws;
	private TransportInfo transportInfo;

	public WebSocketConnection(TransportInfo transportInfo)
	{
		// The connection name is taken from the remote host name, and the id comes from the shared
		// WebSocketTransport generator.
		super(transportInfo.getCurrentAddressTransport(), false, WebSocketTransport.idGenerator.incrementAndGet(), transportInfo.getCurrentAddress().getAddress().getHostName());
		// connecting
		state = OPENING;
		this.transportInfo = transportInfo;
		TransportHostPort remoteHost = transportInfo.getCurrentAddress();
		ListenPoint localHost = transportInfo.getCurrentAddressListenPoint();
		this.remoteHost = remoteHost.getAddress();
		this.remotePort = remoteHost.getPort();
		this.localHost = localHost.getAddress();
		// Stays 0 until openConnection learns the ephemeral port from the connected socket.
		this.localPort = 0;
	}

	/**
	 * Any failure in connect or the upgrade closes the socket and propagates, leaving the state
	 * OPENING. On success ws is set, the state becomes OPEN and keep-alive starts if it is
	 * configured.
	 */
	public void openConnection() throws IOException, SipException, URISyntaxException
	{
		Transport transport = transportInfo.getCurrentAddressTransport();

		Socket socket = null;
		if (tls)
		{
			socket = TlsTransport.getClientSSLSocketFactory().createSocket();
			// the server certificate must be issued to the host that remoteHost was looked up by
			SSLParameters sslParameters = ((SSLSocket)socket).getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket)socket).setSSLParameters(sslParameters);
			// Binds to the listen point's address with port 0 so the OS picks a free local port.
			socket.bind(new InetSocketAddress(localHost, 0));
			TlsTransport.setSocketModes.setSocketModes((SSLSocket)socket);
		}
		else
		{
			socket = SocketFactory.getDefault().createSocket();
			socket.bind(new InetSocketAddress(localHost, 0));
		}

		if (logConn.isDebugEnabled())
			logConn.debug(" Connecting... " + toString());
		boolean upgraded = false;
		try
		{
			socket.connect(new InetSocketAddress(remoteHost, remotePort), WebSocketTransport.connectionTimeout);

			localPort = socket.getLocalPort();

			if (logConn.isDebugEnabled())
				logConn.debug("Upgrade protocol to websocket");
			String host = remoteHost.getHostName();
			// The scheme is the transport enum name in lower case, and the path part is only the
			// remote host name.
			URI uri = new URI(transport.name().toLowerCase() + "://" + host);
			List<Http.Header> extraHeaders = new ArrayList<Http.Header>();
			extraHeaders.add(new Http.Header("Pragma: no-cache"));
			extraHeaders.add(new Http.Header("Cache-Control: no-cache"));
			extraHeaders.add(new Http.Header("Sec-WebSocket-Protocol: sip"));

			// Sets upgraded only when the handshake returns, so the finally block closes the
			// socket on any exception thrown before this point.
			ws = WebSocket.openClient(socket, uri, extraHeaders, this);
			upgraded = true;
		}
		finally
		{
			if (!upgraded)
			{
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		// open
		state = OPEN;

		if (WebSocketTransport.keepAliveSendPingMs > 0)
			startKeepAlive(WebSocketTransport.keepAliveSendPingMs, WebSocketTransport.keepAliveWaitPongMs);

		if (logConn.isDebugEnabled())
			logConn.debug(" Connection is established " + toString());
	}

	/**
	 * Idempotent because of the CLOSED check. ws is cleared before the close call so sendPing,
	 * which checks for null, stops using it straight away.
	 */
	@Override
	void closeStreams()
	{
		// already closed
		if (state == CLOSED)
			return;

		state = CLOSED;

		stopCRLFKeepAlive();

		if (ws != null)
		{
			WebSocket ws2 = ws;
			ws = null;
			ws2.close(0, "stop");
		}
	}

	@Override
	void closeConnection()
	{
		closeStreams();
	}

	/**
	 * The sent counter is incremented only after ws.send returns without throwing; ws must be set,
	 * so this is used only after openConnection.
	 */
	@Override
	void write(byte[] bytes) throws SipException, IOException
	{
		if (logSend.isDebugEnabled())
			logSend.debug("Send raw: " + new String(bytes));
		else if (logSend.isInfoEnabled())
			logSend.info("Send raw: " + remoteHost.getHostAddress() + ":" + remotePort);

		ws.send(true, bytes);
		WebSocketTransport.sendMessagesNumber.incrementAndGet();
	}

	/**
	 * Serialises the message with getMessageAsBytes and sends it as a single frame, with the same
	 * counting as write(byte[]).
	 */
	void write(SipMessage sipMessage) throws SipException, IOException
	{
		if (logSend.isDebugEnabled())
			logSend.debug(printSendMessage(sipMessage.toString()));
		else if (logSend.isInfoEnabled())
			logSend.info("Send: " + remoteHost.getHostAddress() + ":" + remotePort + sipMessage.toShortString(true));

		byte[] bytes = sipMessage.getMessageAsBytes();
		ws.send(true, bytes);
		WebSocketTransport.sendMessagesNumber.incrementAndGet();
	}

	/**
	 * Runs on the reader thread; it must start after openConnection has set the state to OPEN,
	 * otherwise it logs an error and returns. readLoop blocks until reading ends, after which the
	 * connection is closed and the closed callback is told.
	 */
	@Override
	public void run()
	{
		if (logConn.isDebugEnabled())
			logConn.debug(name + " start reading thread");

		if (state != OPEN)
		{
			logConn.error(name + " wrong state to start reading thread: " + getStateName() + " instead OPEN");
			return;
		}

		Thread.currentThread().setName(name);

		ws.readLoop();

		if (logConn.isDebugEnabled())
			logConn.debug(name + " end reading thread");

		closeConnection();
		if (connectionClosedCallback != null)
			connectionClosedCallback.connectionClosed(transportInfo);
	}

	// WebSocketListener

	@Override
	public void onMessage(WebSocket source, boolean first, byte[] bytes)
	{
		if (logRecv.isDebugEnabled())
			logRecv.debug(printReceivedMessage(new String(bytes)));
		else if (logRecv.isInfoEnabled())
			logRecv.info("Received message from " + remoteHost.getHostAddress() + ":" + remotePort + " " + toString());

		// parse
		SipMessage sipMessage  = null;
		try
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			sipMessage = SipMessage.parseHeaders(inputStream, false);
			sipMessage.parseBody(inputStream);
			sipMessage.lock();
			sipMessage.messageCheck();
		}
		catch (Throwable e)
		{
			if (UdpParserThread.isKeepAliveMessage(bytes))
			{
				if (logRecv.isWarnEnabled())
					logRecv.warn(toString() + " Seems keep alive message: ### " + UdpParserThread.viewFilter(bytes) + " ###");

				return;
			}
			else
			{
				logRecv.error("Message parsing error", e);
				return;
			}
		}

		TransportManager.core.incomingMessage(sipMessage, transportInfo);
	}

	@Override
	public void onPong(WebSocket source, byte[] payload)
	{
		if (logKeepAlive.isDebugEnabled())
			logKeepAlive.debug("received pong " + toString());

		if (WebSocketTransport.keepAliveSendPingMs > 0)
			startKeepAlive(WebSocketTransport.keepAliveSendPingMs, WebSocketTransport.keepAliveWaitPongMs);
	}

	@Override
	public void onDisconnect(WebSocket source, int code, String reason)
	{
		closeConnection();
		if (connectionClosedCallback != null)
			connectionClosedCallback.connectionClosed(transportInfo);
	}

	/**
	 * A zero interval disables keep-alive. Any pending job is removed before the new one is
	 * inserted, so at most one job is scheduled, firing after timeoutSendPingMs.
	 */
	void startKeepAlive(long timeoutSendPingMs, long timeoutGetPongMs)
	{
		if (timeoutSendPingMs == 0)
			return;

		if (log.isDebugEnabled())
			log.debug("start ping timer  " + name);

		if (keepAliveCRLFJob != null)
			SipTimer.remove(keepAliveCRLFJob);
		keepAliveCRLFJob = new KeepAliveCRLFJob(this, timeoutSendPingMs, timeoutGetPongMs);
		SipTimer.insert(keepAliveCRLFJob, timeoutSendPingMs);
	}

	/**
	 * No-op when no job is scheduled.
	 */
	void stopKeepAlive()
	{
		if (keepAliveCRLFJob == null)
			return;

		if (log.isDebugEnabled())
			log.debug("stop ping timer " + name);

		SipTimer.remove(keepAliveCRLFJob);
		keepAliveCRLFJob = null;
	}

	@Override
	public void sendPing()
	{
		if (log.isDebugEnabled())
			log.debug("send ping " + name);

		// Skipped once closeStreams has cleared ws; the payload is a fixed two bytes.
		if (ws != null)
			ws.ping("ac".getBytes());
	}

	@Override
	public void pongTimeout()
	{
		log.error("Pong timeout " + name);
		keepAliveCRLFJob = null;
		closeStreams();
	}
}
