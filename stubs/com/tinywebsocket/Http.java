/*
 * Stand-in for the com.tinywebsocket client library (not served by any registry): the HTTP part
 * of the WebSocket opening handshake, with only what WebSocketConnection uses.
 */
package com.tinywebsocket;

public class Http {

    private Http() {
    }

    /** One HTTP header line, "Name: value". */
    public static class Header {
        final String name;
        final String value;

        public Header(String line) {
            int colon = line.indexOf(':');
            if (colon == -1) {
                throw new IllegalArgumentException("header without ':' " + line);
            }
            name = line.substring(0, colon).trim();
            value = line.substring(colon + 1).trim();
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }
}
