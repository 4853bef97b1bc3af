/*
 * Starts one STUNServer on a free loopback UDP port for the whole class, then exercises
 * STUNClient, ISTUNProber and the agent's Test.main against it. The client tests pass a callback
 * that stores the response or counts a timeout, along with an opaque value that must come back
 * unchanged. Timeout cases aim at a second bound socket that never answers. On loopback nothing
 * translates addresses, so every mapped address must equal the client socket's own local address.
 */
package com.oblezo.stun.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblezo.stun.message.STUNMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

/** STUN binding requests against the project's own STUNServer on 127.0.0.1. */
public class STUNAgentTest {

  /**
   * Set once in startServer and read by every test.
   */
  static InetAddress LOOPBACK;
  static int serverPort;

  /**
   * Returns a port that was free when checked; the socket is closed before the caller binds it.
   */
  static int freePort() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    LOOPBACK = InetAddress.getByName("127.0.0.1");
    // The port is fixed before the server starts so every test can address it.
    serverPort = freePort();
    STUNServer server = new STUNServer(new InetSocketAddress(LOOPBACK, serverPort));
    // the server loop has no end: a daemon thread stops with the test JVM
    server.setDaemon(true);
    server.start();
  }

  @Test
  public void clientReadsMappedAddress() throws Exception {
    DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
    // Atomic references carry values the callback writes, possibly from another thread.
    final AtomicReference<STUNMessage> response = new AtomicReference<>();
    final AtomicReference<Object> cookie = new AtomicReference<>();
    STUNClient client = new STUNClient(socket, LOOPBACK, serverPort, new STUNClientCallback() {
      public void response(STUNMessage msg, Object c) {
        response.set(msg);
        cookie.set(c);
      }

      public void responseTimeout(Object c) {
      }
    }, 5000, "sip");
    // The assertions below rely on the callback having run by the time sendBindRequest(true)
    // returns.
    client.sendBindRequest(true);
    // The local address is captured before close, because getLocalPort returns -1 on a closed
    // socket.
    InetSocketAddress local = new InetSocketAddress(LOOPBACK, socket.getLocalPort());
    socket.close();

    assertNotNull("no binding response", response.get());
    assertEquals(STUNMessage.BINDING_RESPONSE, response.get().getType());
    // With no translation on loopback, the mapped address must be the socket's own.
    assertEquals(local, response.get().getMappedAddress());
    // The constructor's last argument comes back as the callback's second argument.
    assertEquals("sip", cookie.get());
  }

  @Test
  public void silentServerReportsTimeout() throws Exception {
    // silent is bound but never reads or replies, so every request to it goes unanswered.
    try (DatagramSocket silent = new DatagramSocket(0, LOOPBACK)) {
      final CountDownLatch timedOut = new CountDownLatch(1);
      final AtomicReference<STUNMessage> response = new AtomicReference<>();
      // This constructor takes a local address and port 0 instead of an existing socket.
      STUNClient client = new STUNClient(LOOPBACK, 0, LOOPBACK, silent.getLocalPort(), new STUNClientCallback() {
        public void response(STUNMessage msg, Object c) {
          response.set(msg);
        }

        public void responseTimeout(Object c) {
          // The very Boolean.TRUE object given to the constructor must be handed back.
          assertSame(Boolean.TRUE, c);
          timedOut.countDown();
        }
      }, 700, Boolean.TRUE);
      client.sendBindRequest(false);
      // The latch allows five seconds, well beyond the 700 passed to the client.
      assertTrue(timedOut.await(5, TimeUnit.SECONDS));
      // No response may be reported when the timeout fires.
      assertNull(response.get());
    }
  }

  /** After a timeout on the caller's socket, the next datagram on it is the caller's again. */
  @Test
  public void callerSocketIsFreeAfterTimeout() throws Exception {
    try (DatagramSocket silent = new DatagramSocket(0, LOOPBACK);
        DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
      // The caller's own socket is handed to the client, so after the timeout nothing may still be
      // consuming its datagrams.
      STUNClient client = new STUNClient(socket, LOOPBACK, silent.getLocalPort(), new STUNClientCallback() {
        public void response(STUNMessage msg, Object c) {
        }

        public void responseTimeout(Object c) {
        }
      }, 500, null);
      client.sendBindRequest(true);
      // One second covers the 500 passed to the client, with room to spare.
      Thread.sleep(1000);
      byte[] sip = "OPTIONS sip:alice@127.0.0.1 SIP/2.0\r\n\r\n".getBytes("UTF-8");
      // A SIP datagram sent after the timeout must reach socket.receive intact rather than being
      // taken by the client.
      silent.send(new DatagramPacket(sip, sip.length, new InetSocketAddress(LOOPBACK, socket.getLocalPort())));
      // The receive timeout turns a lost datagram into SocketTimeoutException instead of a hang.
      socket.setSoTimeout(2000);
      DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
      socket.receive(dp);
      assertEquals(new String(sip, "UTF-8"), new String(dp.getData(), 0, dp.getLength(), "UTF-8"));
    }
  }

  @Test
  public void proberGetsResponseFromServer() throws Exception {
    DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
    ISTUNProber prober = new ISTUNProber(true, socket);
    ISTUNProber.Probe probe = new ISTUNProber.Probe(new InetSocketAddress(LOOPBACK, serverPort), 100);
    final CountDownLatch done = new CountDownLatch(1);
    prober.startServer(Collections.singletonList(probe), new ISTUNProber.Done() {
      public void done(ISTUNProber p) {
        done.countDown();
      }
    });
    // Captured before close so the mapped address can be compared afterwards.
    InetSocketAddress local = new InetSocketAddress(LOOPBACK, socket.getLocalPort());
    prober.startClients();
    // Polls up to five seconds for the probe's response, then closes the prober; done must then
    // fire within five more seconds.
    long end = System.currentTimeMillis() + 5000;
    while (probe.getResponse() == null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    prober.close();
    assertTrue(done.await(5, TimeUnit.SECONDS));

    assertNotNull("no response to probe", probe.getResponse());
    assertEquals(local, probe.getResponse().getMappedAddress());
  }

  @Test
  public void agentTestMainRuns() throws Exception {
    // These properties point Test.main at the class's server and at local port 0.
    System.setProperty("stun.test.local", "127.0.0.1");
    System.setProperty("stun.test.local.port", "0");
    System.setProperty("stun.test.server", "127.0.0.1");
    System.setProperty("stun.test.server.port", String.valueOf(serverPort));
    // System.out is swapped for a buffer and restored in finally, even if polling throws.
    PrintStream out = System.out;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      // main sleeps long after the answer: it runs on a daemon thread and the output is read
      Thread main = new Thread() {
        public void run() {
          try {
            // Any throwable from main is dropped; only the captured output decides the result.
            com.oblezo.stun.agent.Test.main(new String[0]);
          } catch (Throwable e) {
          }
        }
      };
      main.setDaemon(true);
      main.start();
      long end = System.currentTimeMillis() + 5000;
      // Polls the captured output for up to five seconds for the word "response".
      while (!bytes.toString().contains("response") && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
    } finally {
      System.setOut(out);
    }
    String printed = bytes.toString();
    // The line must report a binding response with a loopback mapped address; the port varies from
    // run to run.
    assertTrue(printed, printed.contains("response BINDING_RESPONSE MAPPED_ADDRESS 127.0.0.1:"));
  }
}
