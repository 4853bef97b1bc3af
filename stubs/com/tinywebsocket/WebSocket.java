/*
 * Stand-in for the com.tinywebsocket client library (not served by any registry): a small
 * RFC 6455 WebSocket client over an already connected socket - opening handshake, masked data
 * frames, fragment reassembly, ping/pong and the closing handshake - with only the members
 * WebSocketConnection uses.
 */
package com.tinywebsocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

public class WebSocket {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private static final SecureRandom random = new SecureRandom();

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final WebSocketListener listener;
    private volatile boolean closeSent;
    private volatile boolean disconnected;

    private WebSocket(Socket socket, InputStream in, WebSocketListener listener) throws IOException {
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
        this.listener = listener;
    }

    /**
     * Does the opening handshake on a connected socket (GET with Upgrade: websocket) and checks
     * the server's 101 answer and Sec-WebSocket-Accept.
     */
    public static WebSocket openClient(Socket socket, URI uri, List<Http.Header> extraHeaders,
            WebSocketListener listener) throws IOException {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);

        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        String host = uri.getHost();
        if (uri.getPort() != -1) {
            host += ":" + uri.getPort();
        }
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        if (extraHeaders != null) {
            for (Http.Header h : extraHeaders) {
                request.append(h).append("\r\n");
            }
        }
        request.append("\r\n");
        OutputStream os = socket.getOutputStream();
        os.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        os.flush();

        InputStream is = socket.getInputStream();
        String status = readLine(is);
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[1].equals("101")) {
            throw new IOException("WebSocket upgrade refused: " + status);
        }
        String accept = null;
        boolean upgrade = false;
        for (String line = readLine(is); !line.isEmpty(); line = readLine(is)) {
            Http.Header h = new Http.Header(line);
            if (h.name.equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = h.value;
            } else if (h.name.equalsIgnoreCase("Upgrade")) {
                upgrade = h.value.equalsIgnoreCase("websocket");
            }
        }
        if (!upgrade || !acceptFor(key).equals(accept)) {
            throw new IOException("WebSocket upgrade: bad Upgrade or Sec-WebSocket-Accept");
        }
        return new WebSocket(socket, is, listener);
    }

    private static String acceptFor(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One CRLF-ended line of the handshake answer, without the CRLF. */
    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int c = is.read();
            if (c == -1) {
                throw new EOFException("connection closed during WebSocket handshake");
            }
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /** Sends one message in a single frame, as text (true) or binary (false). */
    public void send(boolean text, byte[] data) throws IOException {
        sendFrame(text ? OP_TEXT : OP_BINARY, data);
    }

    /** Sends a ping; errors show later as a disconnect. */
    public void ping(byte[] payload) {
        try {
            sendFrame(OP_PING, payload);
        } catch (IOException e) {
            // the read loop reports the broken connection
        }
    }

    /**
     * Sends a close frame (with code and reason when code is above 0) and closes the socket.
     */
    public void close(int code, String reason) {
        try {
            if (!closeSent) {
                byte[] payload = new byte[0];
                if (code > 0) {
                    byte[] r = reason != null ? reason.getBytes(StandardCharsets.UTF_8) : new byte[0];
                    payload = new byte[2 + r.length];
                    payload[0] = (byte) (code >> 8);
                    payload[1] = (byte) code;
                    System.arraycopy(r, 0, payload, 2, r.length);
                }
                sendFrame(OP_CLOSE, payload);
            }
        } catch (IOException e) {
            // closing anyway
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        if (closeSent) {
            throw new IOException("WebSocket is closed");
        }
        if (opcode == OP_CLOSE) {
            closeSent = true;
        }
        int len = payload.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 14);
        frame.write(0x80 | opcode); // FIN
        if (len < 126) {
            frame.write(0x80 | len);
        } else if (len < 65536) {
            frame.write(0x80 | 126);
            frame.write(len >> 8);
            frame.write(len);
        } else {
            frame.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) {
                frame.write((int) ((long) len >> (8 * i)));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < len; i++) {
            frame.write(payload[i] ^ mask[i & 3]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /**
     * Reads frames until the connection ends, handing messages and pongs to the listener and
     * answering pings; returns after the listener was told of the disconnect.
     */
    public void readLoop() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = -1;
        try {
            while (true) {
                int b0 = readByte();
                int b1 = readByte();
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                boolean masked = (b1 & 0x80) != 0;
                long len = b1 & 0x7F;
                if (len == 126) {
                    len = (readByte() << 8) | readByte();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | readByte();
                    }
                }
                if (len > Integer.MAX_VALUE) {
                    throw new IOException("WebSocket frame too long: " + len);
                }
                byte[] mask = null;
                if (masked) {
                    mask = new byte[4];
                    readFully(mask);
                }
                byte[] payload = new byte[(int) len];
                readFully(payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i & 3];
                    }
                }

                switch (opcode) {
                case OP_TEXT:
                case OP_BINARY:
                    message.reset();
                    messageOpcode = opcode;
                    // fall through
                case OP_CONTINUATION:
                    if (messageOpcode == -1) {
                        throw new IOException("WebSocket continuation frame without a message");
                    }
                    message.write(payload);
                    if (fin) {
                        listener.onMessage(this, messageOpcode == OP_TEXT, message.toByteArray());
                        messageOpcode = -1;
                    }
                    break;
                case OP_PING:
                    sendFrame(OP_PONG, payload);
                    break;
                case OP_PONG:
                    listener.onPong(this, payload);
                    break;
                case OP_CLOSE: {
                    int code = 1005;
                    String reason = "";
                    if (payload.length >= 2) {
                        code = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                        reason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
                    }
                    close(code == 1005 ? 1000 : code, "");
                    disconnect(code, reason);
                    return;
                }
                default:
                    throw new IOException("WebSocket unknown opcode " + opcode);
                }
            }
        } catch (IOException e) {
            close(1002, "");
            disconnect(1006, String.valueOf(e.getMessage()));
        }
    }

    private void disconnect(int code, String reason) {
        if (disconnected) {
            return;
        }
        disconnected = true;
        listener.onDisconnect(this, code, reason);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("WebSocket connection closed");
        }
        return b;
    }

    private void readFully(byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int r = in.read(b, off, b.length - off);
            if (r == -1) {
                throw new EOFException("WebSocket connection closed");
            }
            off += r;
        }
    }
}
