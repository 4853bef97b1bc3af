/*
 * Called by ChunkParser.parse once for each whole message and once for each keep-alive it finds.
 */
package com.oblezo.sip.stack.message;

/**
 * Receives what a ChunkParser finds in a stream: whole SIP messages and CRLF keep-alives.
 */
public interface ChunkParserListener {

    void parsedMessage(SipMessage message);

    void parsedKeepAlive();
}
