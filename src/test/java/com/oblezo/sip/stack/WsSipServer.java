package com.oblezo.sip.stack;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far end for the WebSocket test (RFC 7118): a minimal WebSocket server on 127.0.0.1 that
 * accepts connections (the stack opens one per transport info), checks the upgrade (with the "sip"
 * subprotocol) and that every frame is masked, and answers each SIP request with 200 OK built by
 * the stack's SipUtil. It can also send a request of its own (sendToClient) and records the
 * status and method of the responses that come back.
 */
final class WsSipServer implements AutoCloseable {

    final ServerSocket serverSocket;
    /**
     * Entries from all connections in arrival order. Each is a request's method, a response's
     * "status method", or "unmasked frame" when a client broke the masking rule. The list is
     * copy-on-write so the test thread can read it while reader threads add to it.
     */
    final List<String> received = new CopyOnWriteArrayList<String>();
    /**
     * Accepted sockets in accept order: sendToClient uses the first one and close closes them all.
     */
    final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    /**
     * The last Sec-WebSocket-Protocol value seen. It is volatile because a reader thread writes it
     * and the test thread reads it.
     */
    volatile String subprotocol;

    WsSipServer() throws IOException {
        // Port 0 binds an ephemeral port, which port() reads back.
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "ws-sip-server");
        // Daemon threads stop with the JVM even if close is never called.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs until serverSocket is closed; accept then throws and the loop ends.
     */
    private void accept() {
        try {
            while (true) {
                Socket s = serverSocket.accept();
                // The socket is stored before its thread starts, so close can reach it even in the
                // middle of the handshake.
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "ws-sip-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String key = null;
            // Reads header lines up to the empty line that ends the upgrade request, skipping the
            // request line and any line without a colon. If the connection closes first, readLine
            // throws and control lands in the catch.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon == -1) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = value;
                } else if (name.equalsIgnoreCase("Sec-WebSocket-Protocol")) {
                    subprotocol = value;
                }
            }
            // Sec-WebSocket-Accept is the base64 SHA-1 of the client key followed by the fixed RFC
            // 6455 GUID.
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            // The reply names the sip subprotocol whatever the client asked for. The header value
            // the client sent is kept separately in subprotocol.
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: sip\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Each pass reads one frame, and its payload is parsed as one whole SIP message.
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                // The opcode is the low four bits of the first byte; 0x8 marks a close frame.
                int opcode = b0 & 0x0F;
                // Client frames must carry the mask bit. An unmasked frame is recorded and ends
                // the connection.
                if ((b1 & 0x80) == 0) {
                    received.add("unmasked frame");
                    return;
                }
                // A seven-bit length, or 126 followed by a 16-bit length, or 127 followed by a
                // 64-bit length. For example, a 300-byte payload arrives as 126 then 0x012C.
                int len = b1 & 0x7F;
                if (len == 126) {
                    len = in.readUnsignedShort();
                } else if (len == 127) {
                    len = (int) in.readLong();
                }
                byte[] mask = new byte[4];
                in.readFully(mask);
                byte[] payload = new byte[len];
                in.readFully(payload);
                // Byte i is XORed with mask byte i mod 4, and i & 3 equals i mod 4 for
                // non-negative i.
                for (int i = 0; i < len; i++) {
                    payload[i] ^= mask[i & 3];
                }
                // A close frame ends the connection with no close frame sent back; the try block
                // closes the socket.
                if (opcode == 0x8) {
                    return;
                }
                SipMessage message = SipMessage.parse(payload);
                // Responses are recorded, for example as "200 OPTIONS", and never answered.
                if (message instanceof SipResponse) {
                    received.add(((SipResponse) message).getStatusCode() + " " + message.getCSeq().getMethod());
                    continue;
                }
                SipRequest request = (SipRequest) message;
                received.add(request.getMethod());
                // The 200 carries the request's Vias, as a SIP response must, and has no body.
                SipResponse ok = SipUtil.createResponse(request, 200, "ws1");
                ok.setVias(request.getVias());
                ok.setContentLength(0);
                // send takes the same socket lock that sendToClient takes from the test thread.
                send(s, ok.getMessageAsBytes());
            }
        } catch (Exception e) {
            // connection closed by the client or by close()
        }
    }

    /** Sends a SIP message to the client of the first connection. */
    void sendToClient(String message) throws IOException {
        // Throws IndexOutOfBoundsException if no connection has been accepted yet. The text is
        // framed as given, so the caller supplies the full message with its CRLFs.
        send(sockets.get(0), message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one unmasked text frame with FIN set (0x81), as a server sends it. A length below 126
     * fits in one byte; otherwise the byte 126 is followed by a big-endian 16-bit length, so 200
     * bytes gives 0x7E 0x00 0xC8. write(int) keeps only the low eight bits, which is what splits
     * the length into two bytes.
     */
    private static void send(Socket socket, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x81);
        if (data.length < 126) {
            frame.write(data.length);
        } else {
            frame.write(126);
            frame.write(data.length >> 8);
            frame.write(data.length);
        }
        frame.write(data);
        // Writing the whole frame under the socket's lock keeps frames from two threads from
        // interleaving.
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    /**
     * Reads byte by byte up to LF and drops every CR. Decoding as ISO-8859-1 maps each byte to one
     * char. End of stream throws.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    @Override
    public void close() throws IOException {
        // Closing the server socket ends the accept loop, and closing each socket makes its
        // reader's blocked read throw so the thread exits.
        serverSocket.close();
        for (Socket s : sockets) {
            s.close();
        }
    }
}
