/*
 * Tests the UDP relay that CustomSocketManager starts for one channel. Loopback sockets act as the
 * remote peer's RTP and RTCP ports, as the engine's receive ports ten below the relay's local
 * port, and as the engine's sending side. setUp finds free port ranges, binds these sockets and
 * starts the relay; tearDown stops the relay and closes them. The tests send packets both ways and
 * compare them byte for byte. They also check that switching incoming RTP off drops packets, and
 * that a stop ends the four relay threads, closes their sockets and removes the channel's entry.
 */
package com.oblezo.android.media.customsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixlator.android.media.standin.audio.ShadowAudioEngineAC;
import com.oblezo.android.infra.AndroidAdapter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With custom sockets a channel's media is relayed by the application: the engine talks to
 * ports on this machine, and four tasks carry RTP and RTCP between those and the remote side.
 * Here UDP sockets play the engine and the remote side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAudioEngineAC.class)
public class CustomSocketManagerTest {

	/**
	 * The channel number the relay is started, switched and stopped under in every test.
	 */
	private static final int CHANNEL = 3;

	private DatagramSocket remoteRtp, remoteRtcp;
	private DatagramSocket engineRtp, engineRtcp;
	private DatagramSocket engineOut;
	private CustomSocketInfo info;

	/** A base port p with p, p + 1, p - 10 and p - 9 free. */
	private static int freePortBase() throws Exception {
		for (int attempt = 0; attempt < 50; attempt++) {
			// The result is an even port from 20000 to 59998. For example, Math.random() of 0.5
			// gives 20000 + 10000 * 2 = 40000. p + 1 serves RTCP and p - 10 and p - 9 the engine
			// side.
			int p = 20000 + (int) (Math.random() * 20000) * 2;
			if (free(p) && free(p + 1) && free(p - 10) && free(p - 9))
				return p;
		}
		// Reached only when all fifty random draws hit a taken port.
		throw new IllegalStateException("no free ports");
	}

	private static boolean free(int port) {
		// The port counts as free if a socket can bind it and close again; any exception, not only
		// an address in use, counts as taken.
		try (DatagramSocket s = new DatagramSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static DatagramSocket bind(InetAddress host, int port) throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port));
		// Two seconds, so that receive() below returns null instead of blocking a test forever.
		s.setSoTimeout(2000);
		return s;
	}

	private static byte[] receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		try {
			s.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		// Only the received length is copied, so the array can be compared directly with the
		// packet that was sent.
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	@Before
	public void setUp() throws Exception {
		ShadowAudioEngineAC.reset();
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int remotePort = freePortBase();
		int localPort = freePortBase();
		remoteRtp = bind(loopback, remotePort);
		remoteRtcp = bind(loopback, remotePort + 1);
		// the relay hands packets to the engine at this machine's address
		engineRtp = bind(InetAddress.getLocalHost(), localPort - 10);
		engineRtcp = bind(InetAddress.getLocalHost(), localPort - 9);
		// Port 0 lets the system choose; the tests never read this sending socket's own port.
		engineOut = new DatagramSocket(new InetSocketAddress(loopback, 0));

		// The returned info carries the ports derived from remotePort and localPort and the
		// relay's threads and sockets, which the tests check.
		info = CustomSocketManager.startChannel(CHANNEL, "127.0.0.1", remotePort, localPort, true, true);
	}

	@After
	public void tearDown() {
		CustomSocketManager.stopChannel(CHANNEL);
		// Every socket is closed after the relay stops, so the next test can bind fresh ports.
		for (DatagramSocket s : new DatagramSocket[] {remoteRtp, remoteRtcp, engineRtp, engineRtcp, engineOut})
			s.close();
	}

	/** Sends from the engine side until the relay has bound its port and passed a packet on. */
	private byte[] sendFromEngine(byte[] packet, int port, DatagramSocket expectAt) throws Exception {
		// Twenty tries of 100 ms give the relay about two seconds. UDP silently loses a packet
		// sent before the relay's port is bound, so each try sends again.
		for (int i = 0; i < 20; i++) {
			engineOut.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
			expectAt.setSoTimeout(100);
			byte[] got = receive(expectAt);
			if (got != null)
				return got;
		}
		return null;
	}

	@Test
	public void relaysRtpAndRtcpBothWays() throws Exception {
		assertNotNull(info);
		// The engine receives ten below the local RTP port and sends to ten below the remote RTP
		// port; for example, local 40000 means the engine receives on 39990.
		assertEquals(info.localRTPPort - 10, info.engineReceivePort);
		assertEquals(info.remoteRTPPort - 10, info.engineSendPort);

		byte[] rtpOut = {(byte) 0x80, 0, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4, 9, 9};
		byte[] rtcpOut = {(byte) 0x81, (byte) 201, 0, 1, 1, 2, 3, 4};
		// RTP goes out to engineSendPort and RTCP to the port above it, and each must reach the
		// matching remote socket unchanged.
		assertArrayEquals(rtpOut, sendFromEngine(rtpOut, info.engineSendPort, remoteRtp));
		assertArrayEquals(rtcpOut, sendFromEngine(rtcpOut, info.engineSendPort + 1, remoteRtcp));

		// the remote side answers to the relay's local ports
		byte[] rtpIn = {(byte) 0x80, 8, 0, 7, 0, 0, 0, 0, 5, 6, 7, 8, 1};
		byte[] rtcpIn = {(byte) 0x80, (byte) 200, 0, 6, 5, 6, 7, 8};
		// Each incoming packet is sent once, without retries, to localRTPPort or the port above
		// it, and must come out at the engine's RTP or RTCP socket.
		remoteRtp.send(new DatagramPacket(rtpIn, rtpIn.length, InetAddress.getByName("127.0.0.1"), info.localRTPPort));
		remoteRtcp.send(new DatagramPacket(rtcpIn, rtcpIn.length, InetAddress.getByName("127.0.0.1"), info.localRTPPort + 1));
		engineRtp.setSoTimeout(2000);
		engineRtcp.setSoTimeout(2000);
		assertArrayEquals(rtpIn, receive(engineRtp));
		assertArrayEquals(rtcpIn, receive(engineRtcp));
	}

	@Test
	public void incomingMediaIsDroppedWhenSwitchedOffAndStopEndsTheRelay() throws Exception {
		assertNotNull(info);
		byte[] rtp = {(byte) 0x80, 0, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4};
		// One outbound packet passes through first, so the relay is known to be running before
		// incoming RTP is switched off.
		assertNotNull(sendFromEngine(rtp, info.engineSendPort, remoteRtp));

		// For a channel that has a relay the switch returns 1; a packet from the remote side must
		// then not reach the engine within 300 ms.
		assertEquals(1, CustomSocketManager.setUseIncomingRTP(CHANNEL, false));
		remoteRtp.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("127.0.0.1"), info.localRTPPort));
		engineRtp.setSoTimeout(300);
		assertNull("dropped", receive(engineRtp));
		// A channel number with no relay returns -1.
		assertEquals(-1, CustomSocketManager.setUseIncomingRTP(CHANNEL + 1, true));

		CustomSocketManager.stopChannel(CHANNEL);
		// Each join waits at most two seconds; the check after the joins fails if any of the four
		// threads is still alive.
		info.senderRTPThread.join(2000);
		info.receiverRTPThread.join(2000);
		info.senderRTCPThread.join(2000);
		info.receiverRTCPThread.join(2000);
		assertFalse(info.senderRTPThread.isAlive() || info.receiverRTPThread.isAlive()
				|| info.senderRTCPThread.isAlive() || info.receiverRTCPThread.isAlive());
		assertTrue(info.senderRTPSocket.isClosed() && info.engineRTPSocket.isClosed());
		// customSocketList is read directly, which shows that the channel's entry was removed and
		// not only its threads ended.
		assertFalse(CustomSocketManager.customSocketList.containsKey(CHANNEL));
	}
}
