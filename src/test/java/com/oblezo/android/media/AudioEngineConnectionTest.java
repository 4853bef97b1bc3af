/*
 * Tests of the audio path against the shadowed engine. setUp resets the shadow and opens the
 * far-end UDP socket on a free local port; tearDown closes it and waits for any echo thread. The
 * first test binds the real service through Robolectric and checks the RTP on the wire and the
 * statistics at each channel state. The second calls AudioEngineACAdapter directly to see engine
 * errors turned into AudioEngineACException. The third checks that silence from the far end fires
 * the channel-not-active callback. receive and rtpFlowing read with short socket timeouts, so no
 * test can hang waiting for a packet that never comes.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.standin.audio.ShadowAudioEngineAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.AudioCodec;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.sdp.util.SupportedCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A call's audio as the application drives it: AudioEngineConnection binds AudioEngineService,
 * whose onCreate initialises the engine and its channels with the SDP codec list; a channel is
 * started between two ports on 127.0.0.1, held, resumed and stopped, and its statistics read.
 * The engine is the stand-in of stubs/, which sends RTP of silence; the far end here is a UDP
 * socket that answers each packet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAudioEngineAC.class)
public class AudioEngineConnectionTest {

	private DatagramSocket farEnd;
	/**
	 * volatile because the echo thread reads it while the test thread clears it.
	 */
	private volatile boolean echo = true;
	private Thread echoThread;

	@Before
	public void setUp() throws Exception {
		// The shadow's state is static, so it is reset before each test.
		ShadowAudioEngineAC.reset();
		// what PhApp.onCreate sets up before any service starts
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		// Port 0 lets the system pick a free port; receive relies on the 300 ms timeout set here.
		farEnd = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		farEnd.setSoTimeout(300);
	}

	@After
	public void tearDown() throws Exception {
		farEnd.close();
		// The join is bounded; the echo loop ends once farEnd is closed, because it checks
		// isClosed.
		if (echoThread != null)
			echoThread.join(2000);
	}

	private static int freePort() throws Exception {
		// The socket is closed on return, leaving its port free for the channel to bind.
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			return s.getLocalPort();
		}
	}

	/** Waits for the next RTP packet at the far end, or returns null after 300 ms. */
	private DatagramPacket receive() throws Exception {
		// 2048 bytes is well above the 172-byte packets expected.
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		try {
			farEnd.receive(p);
			return p;
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** Lets packets on the way arrive, drops those queued, then reports whether more come. */
	private boolean rtpFlowing() throws Exception {
		// Sleeps 100 ms so packets already in flight arrive, drains the queue with a 1 ms timeout
		// (at most 1000 packets), then waits up to 300 ms for a new one. With 20 ms packets, a
		// running channel delivers several in that window and a held or stopped one delivers none.
		Thread.sleep(100);
		farEnd.setSoTimeout(1);
		for (int i = 0; i < 1000 && receive() != null; i++)
			;
		farEnd.setSoTimeout(300);
		return receive() != null;
	}

	@Test
	public void bindsServiceAndRunsAChannelThroughStartHoldResumeStop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Creating the service runs its onCreate, which sets up the engine. The shadow then hands
		// its binder to bindService.
		IBinder binder = Robolectric.buildService(AudioEngineService.class).create().get()
				.onBind(new Intent(app, AudioEngineService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class), binder);

		AudioEngineConnection.startAudioService();
		// Running the main looper delivers the connection callback, after which getService returns
		// the service.
		shadowOf(Looper.getMainLooper()).idle();
		IAudioEngineService service = AudioEngineConnection.getService();
		assertNotNull(service);

		// the first audio codec of the SDP list, as the channels were set up with it
		SupportedCodec sdpCodec = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list).get(0);
		CodecAC recv = new CodecAC();
		recv.setCodecPt(sdpCodec.getPreferredPt());
		// The receive codec is looked up by the first SDP codec's payload type; a result of 0
		// means it was found, and its MIME must match the list.
		assertEquals(0, AcmveApi.getRecvAudioCodec(0, recv));
		assertEquals(sdpCodec.getMime(), recv.getCodecMIME());

		int localPort = freePort();
		ChannelConfiguration conf = new ChannelConfiguration(false, false, null, -1, "call-1");
		conf.audioCodec = new AudioCodec();
		conf.audioCodec.codecMIME = sdpCodec.getMime();
		conf.audioCodec.codecPt = sdpCodec.getPreferredPt();
		conf.audioCodec.ptime = 20;
		conf.audioCodec.remoteHost = "127.0.0.1";
		conf.audioCodec.remotePort = farEnd.getLocalPort();
		conf.audioCodec.localPort = localPort;
		conf.dtmfCodec = new AudioCodec();
		conf.dtmfCodec.codecPt = 101;
		conf.dtmfCodec.dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;

		int channel = service.startChannel(conf);
		assertTrue(channel >= 0);
		assertEquals(localPort, AudioEngineACAdapter.getLocalPort(channel));
		assertTrue(ShadowAudioEngineAC.isPlayAndRecordStarted());

		DatagramPacket rtp = receive();
		assertNotNull("RTP from the channel", rtp);
		// The top two bits of the first byte are the RTP version, 2, which reads 0x80 once masked
		// with 0xc0.
		assertEquals(0x80, rtp.getData()[0] & 0xc0);
		// The low seven bits of the second byte are the payload type; the mask drops the marker
		// bit.
		assertEquals(sdpCodec.getPreferredPt(), rtp.getData()[1] & 0x7f);
		// The source port shows the channel sends from its configured local port.
		assertEquals(localPort, rtp.getPort());
		// 20 ms of G.711 after the 12 byte header
		assertEquals(12 + 160, rtp.getLength());

		// the far end answers every packet
		final InetSocketAddress channelAddress = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort);
		// Sends every packet back to the channel's local port while echo is set. Receive errors,
		// the timeout included, are swallowed, so the loop ends only when farEnd is closed.
		echoThread = new Thread(() -> {
			byte[] b = new byte[2048];
			while (!farEnd.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(b, b.length);
					farEnd.receive(p);
					if (echo)
						farEnd.send(new DatagramPacket(p.getData(), p.getLength(), channelAddress));
				} catch (Exception e) {
					// timeout or closed
				}
			}
		});
		echoThread.start();
		// 300 ms of 20 ms packets is about 15 sent, so the at-least-5 and at-least-3 bounds leave
		// room for scheduling delays.
		Thread.sleep(300);
		echo = false;
		NetworkStatisticsAC stats = new NetworkStatisticsAC();
		assertEquals(0, AudioEngineACAdapter.getNetworkStatistics(channel, stats));
		assertTrue(stats.getTransmitPacketCount() >= 5);
		// Each packet carries 160 payload octets, so the octet count is 160 times the packet
		// count; 15 packets give 2400.
		assertEquals(160 * stats.getTransmitPacketCount(), stats.getTransmitOctetCount());
		assertTrue(stats.getReceivePacketCount() >= 3);
		assertEquals(0, stats.getCumLost());
		farEnd.close();
		echoThread.join(2000);
		echoThread = null;
		// conf.audioCodec.remotePort still holds the old far-end port, so the new socket takes the
		// channel's traffic, with the default 300 ms timeout and no echo thread.
		farEnd = new DatagramSocket(new InetSocketAddress("127.0.0.1", conf.audioCodec.remotePort));

		// Hold must stop the RTP and resume must restart it, and both calls return 0.
		assertEquals(0, service.setHold(channel, true));
		assertFalse("no RTP while held", rtpFlowing());
		assertEquals(0, service.setHold(channel, false));
		assertTrue("RTP again after resume", rtpFlowing());

		// After stop, no RTP flows, play and record are off, and no channel is left running.
		service.stopChannel(channel, false);
		assertFalse("no RTP after stop", rtpFlowing());
		assertFalse(ShadowAudioEngineAC.isPlayAndRecordStarted());
		assertTrue(AudioChannelManager.allChannelsStopped());
	}

	@Test
	public void engineErrorsComeBackAsExceptions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Initialises the engine without the service, so errors surface straight from the adapter.
		AudioEngineACAdapter.init(app, android.util.Log.DEBUG, false, null);
		try {
			// Channel 42 was never created; the exception text carries the engine's code and its
			// description.
			AudioEngineACAdapter.setHold(42, true);
			fail("no such channel");
		} catch (AudioEngineACException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("13"));
			assertTrue(e.getMessage(), e.getMessage().contains("No Channel Created"));
		}

		// A created but unconfigured channel id is started with a codec name the engine does not
		// know.
		int channel = AudioEngineACAdapter.createChannel();
		ChannelConfiguration conf = new ChannelConfiguration(false, false, null, channel, "call-2");
		conf.audioCodec = new AudioCodec();
		conf.audioCodec.codecMIME = "NOSUCHCODEC";
		conf.audioCodec.remoteHost = "127.0.0.1";
		conf.audioCodec.remotePort = farEnd.getLocalPort();
		conf.audioCodec.localPort = freePort();
		try {
			AudioEngineACAdapter.startChannel(conf, false, true);
			fail("codec the engine does not have");
		} catch (AudioEngineACException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid Parameters"));
		}
		// The failed start must not have sent anything to the far end.
		assertNull("nothing sent", receive());

		// Once the engine is terminated, even creating a channel must fail.
		AudioEngineACAdapter.terminateEngine();
		try {
			AudioEngineACAdapter.createChannel();
			fail("engine terminated");
		} catch (AudioEngineACException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Not Initialized"));
		}
	}

	@Test
	public void brokenConnectionReachesTheChannelNotActiveListeners() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(AudioEngineService.class).create().get()
				.onBind(new Intent(app, AudioEngineService.class));
		// The service is called through its binder interface without binding.
		IAudioEngineService service = IAudioEngineService.Stub.asInterface(binder);
		final CountDownLatch lost = new CountDownLatch(1);
		// An array lets the lambda store the reported channel; countDown before await makes that
		// write visible to the test thread when it reads it.
		final int[] lostChannel = {-1};
		AudioEngineConnection.registerChannelNotActiveCallback(channel -> {
			lostChannel[0] = channel;
			lost.countDown();
		});
		// one second without RTP from the far end, which stays silent
		service.setChannelNotActive(1, AudioEngineConnection.channelNotActiveCallback);

		ChannelConfiguration conf = new ChannelConfiguration(false, false, null, -1, "call-3");
		conf.audioCodec = new AudioCodec();
		conf.audioCodec.codecMIME = "PCMA";
		conf.audioCodec.codecPt = 8;
		conf.audioCodec.ptime = 20;
		conf.audioCodec.remoteHost = "127.0.0.1";
		conf.audioCodec.remotePort = farEnd.getLocalPort();
		conf.audioCodec.localPort = freePort();
		conf.dtmfCodec = new AudioCodec();
		conf.dtmfCodec.codecPt = 101;
		conf.dtmfCodec.dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;
		// The far end never answers, so after one second without RTP the callback reports this
		// channel.
		int channel = service.startChannel(conf);

		// Waits up to 5 s, well past the one-second limit.
		assertTrue(lost.await(5, TimeUnit.SECONDS));
		assertEquals(channel, lostChannel[0]);
		service.stopChannel(channel, false);
	}
}
