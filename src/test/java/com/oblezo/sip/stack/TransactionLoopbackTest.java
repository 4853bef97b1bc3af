package com.oblezo.sip.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * A client transaction in one stack and a server transaction in another, over loopback.
 */
public class TransactionLoopbackTest {

    private static void optionsAndRegister(String transport, String keyStore, String pass) throws Exception {
        boolean udp = transport.equals("UDP");
        int port = IsolatedStack.freePort(udp);
        try (IsolatedStack server = new IsolatedStack(); IsolatedStack client = new IsolatedStack()) {
            server.call("start", transport, port, keyStore, pass);
            server.call("serve", "alice", "secret");
            client.call("start", transport, IsolatedStack.freePort(udp), keyStore, pass);

            String target = "sip:127.0.0.1:" + port + ";transport=" + transport.toLowerCase().replace("/nio", "");
            assertEquals(200, client.call("request", "OPTIONS", target, null, null));
            assertEquals("request OPTIONS", server.event());
            // REGISTER is challenged first and then accepted with the digest credentials
            assertEquals(200, client.call("request", "REGISTER", target, "alice", "secret"));
            assertEquals("request REGISTER", server.event());
            assertEquals("request REGISTER", server.event());
        }
    }

    @Test
    public void overUdp() throws Exception {
        optionsAndRegister("UDP", null, null);
    }

    @Test
    public void overTcp() throws Exception {
        optionsAndRegister("TCP", null, null);
    }

    /** The non-blocking TCP connections, which cut the stream into messages with ChunkParser. */
    @Test
    public void overTcpNio() throws Exception {
        optionsAndRegister("TCP/NIO", null, null);
    }

    /** The ACK of a refused INVITE confirms the refusal, which is then not sent again. */
    @Test
    public void refusedInviteIsSentOnce() throws Exception {
        int port = IsolatedStack.freePort(true);
        try (IsolatedStack server = new IsolatedStack(); IsolatedStack client = new IsolatedStack()) {
            server.call("start", "UDP", port, null, null);
            server.call("refuseInvites");
            client.call("start", "UDP", IsolatedStack.freePort(true), null, null);
            assertEquals(486, client.call("request", "INVITE", "sip:bob@127.0.0.1:" + port, null, null));
            assertEquals("sent 486", server.event());
            assertEquals(null, server.call("event", 1000L));
        }
    }

    /**
     * The stack has WebSocket client connections only (a WsListenPoint gives the local address);
     * the far end is a small WebSocket server that answers with the stack's own message classes.
     */
    @Test
    public void overWebSocket() throws Exception {
        try (WsSipServer server = new WsSipServer(); IsolatedStack client = new IsolatedStack()) {
            client.call("start", "WS", IsolatedStack.freePort(false), null, null);
            String target = "sip:127.0.0.1:" + server.port() + ";transport=ws";
            assertEquals(200, client.call("request", "OPTIONS", target, null, null));
            assertEquals(200, client.call("request", "REGISTER", target, null, null));
            assertEquals(Arrays.asList("OPTIONS", "REGISTER"), server.received);
            assertEquals("sip", server.subprotocol);
        }
    }

    /** The far end reaches the client over the connection of its REGISTER, and gets the answer there. */
    @Test
    public void overWebSocketAnswersTheServer() throws Exception {
        try (WsSipServer server = new WsSipServer(); IsolatedStack client = new IsolatedStack()) {
            client.call("start", "WS", IsolatedStack.freePort(false), null, null);
            client.call("serve", "alice", null);
            String target = "sip:127.0.0.1:" + server.port() + ";transport=ws";
            assertEquals(200, client.call("request", "REGISTER", target, null, null));
            server.sendToClient("OPTIONS sip:alice@127.0.0.1;transport=ws SIP/2.0\r\n"
                    + "Via: SIP/2.0/WS 127.0.0.1:" + server.port() + ";branch=z9hG4bKws1\r\n"
                    + "Max-Forwards: 70\r\nFrom: <sip:proxy@127.0.0.1>;tag=ws1\r\nTo: <sip:alice@127.0.0.1>\r\n"
                    + "Call-ID: ws1@127.0.0.1\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n");
            assertEquals("request OPTIONS", client.event());
            long end = System.currentTimeMillis() + 5000;
            while (server.received.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(Arrays.asList("REGISTER", "200 OPTIONS"), server.received);
        }
    }

    /** A self-signed key for 127.0.0.1 that keytool makes in dir, pass "changeit". */
    static File keyStore(Path dir) throws Exception {
        File keyStore = new File(dir.toFile(), "key.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sip", "-keyalg", "EC", "-groupname",
                "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return keyStore;
    }

    /** Both sides use one self-signed key that the test makes with keytool. */
    @Test
    public void overTls() throws Exception {
        Path dir = Files.createTempDirectory("sip-tls");
        File keyStore = keyStore(dir);
        try {
            optionsAndRegister("TLS", keyStore.getPath(), "changeit");
            // the non-blocking client checks that the certificate names the host it connects to
            optionsAndRegister("TLS/NIO", keyStore.getPath(), "changeit");
        } finally {
            keyStore.delete();
            Files.delete(dir);
        }
    }

    /** TLS connections opened one after another are taken at once. */
    @Test
    public void tlsConnectionsAreTakenWithoutPause() throws Exception {
        Path dir = Files.createTempDirectory("sip-tls");
        File keyStore = keyStore(dir);
        int port = IsolatedStack.freePort(false);
        try (IsolatedStack server = new IsolatedStack()) {
            server.call("start", "TLS", port, keyStore.getPath(), "changeit");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStore)) {
                ks.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, tmf.getTrustManagers(), null);
            long start = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
                    s.startHandshake();
                }
            }
            // a pause of a second before each accept would make it three
            assertTrue(System.currentTimeMillis() - start < 2000);
        } finally {
            keyStore.delete();
            Files.delete(dir);
        }
    }
}
