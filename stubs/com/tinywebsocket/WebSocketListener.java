/*
 * Stand-in for the com.tinywebsocket client library (not served by any registry): what a
 * WebSocket client reports to its user.
 */
package com.tinywebsocket;

public interface WebSocketListener {

    /** A whole (reassembled) data message; text is true for a text message, false for binary. */
    void onMessage(WebSocket source, boolean text, byte[] data);

    void onPong(WebSocket source, byte[] payload);

    /** The connection ended: by a close frame (its code and reason) or by an I/O error (1006). */
    void onDisconnect(WebSocket source, int code, String reason);
}
