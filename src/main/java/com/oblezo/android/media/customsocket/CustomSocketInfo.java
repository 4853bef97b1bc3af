/*
 * Per-channel store of relay state: the port layout, four datagram sockets, and a task with its
 * thread for each direction and stream, plus senderTask as the engine's external transport
 * callback. It holds no logic; whoever sets up the relay fills the fields. All fields are public
 * and unsynchronized, so the relay threads that share one instance depend on how the code that
 * starts them orders its writes.
 */
package com.oblezo.android.media.customsocket;

import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;

import java.net.DatagramSocket;

/**
 * The relay of one channel when its media goes through the application's own sockets: the
 * engine talks to loopback ports, and the relay tasks carry packets between those and the remote
 * side.
 */
public class CustomSocketInfo {

	public boolean useCustomSocket;
	/**
	 * When false, packets from the remote side are read and dropped instead of reaching the engine.
	 */
	public boolean useIncomingRtp;

	/** Local RTP port of the relay sockets toward the remote side; RTCP uses the next one. */
	public int localRTPPort;
	public String remoteRTPHost;
	public int remoteRTPPort;

	/** Loopback port the engine receives RTP on; RTCP on the next one. */
	public int engineReceivePort;
	/** Loopback port the engine sends RTP to; RTCP to the next one. */
	public int engineSendPort;

	/** Relay sockets bound to localRTPPort and localRTPPort + 1, connected to the remote side. */
	public DatagramSocket senderRTPSocket;
	public DatagramSocket senderRTCPSocket;
	/** Sockets that hand received packets to the engine's receive ports. */
	public DatagramSocket engineRTPSocket;
	public DatagramSocket engineRTCPSocket;

	/**
	 * Handed to the engine as its external transport; unlike the four relay tasks, it has no
	 * thread field of its own.
	 */
	public ExternalTransportWrapperCallbackAC senderTask;

	public RTPReceiverTask receiverRTPTask;
	public Thread receiverRTPThread;
	public RTCPReceiverTask receiverRTCPTask;
	public Thread receiverRTCPThread;

	public RTPSenderTask senderRTPTask;
	public Thread senderRTPThread;
	public RTCPSenderTask senderRTCPTask;
	public Thread senderRTCPThread;
}
