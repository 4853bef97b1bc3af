/*
 * Turns a chunked byte stream into SIP messages and keep-alives. parse appends each chunk after
 * end and calls parseNext until it needs more bytes. Each call either consumes one keep-alive, or
 * finds the blank line that ends the headers and reads Content-Length from them. Once headers and
 * body are all present, it hands exactly those bytes to SipMessage.parse and the result to the
 * listener. The buffer is only compacted or grown when a chunk does not fit after end.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.IOException;

/**
 * Cuts SIP messages out of a byte stream that arrives in chunks (TCP/TLS, RFC 3261 18.3): the
 * header section ends at an empty line and Content-Length gives the body size. A CRLF outside a
 * message is a keep-alive (RFC 5626) and is reported as such. Bytes of an unfinished message are
 * kept until the next chunk.
 */
public class ChunkParser {

    ChunkParserListener listener;

    /** Longest header line accepted; a longer one is taken as a broken stream. */
    int maxSipHeaderLength;

    /** Bytes received and not yet parsed: data[start..end). */
    byte[] data;
    int start;
    int end;

    public ChunkParser(ChunkParserListener listener, int bufferSize, int maxSipHeaderLength) {
        this.listener = listener;
        this.maxSipHeaderLength = maxSipHeaderLength;
        this.data = new byte[bufferSize];
    }

    /**
     * Takes the bytes written into buf (from 0 to its position), leaves buf cleared for the next
     * read, and reports each whole message or keep-alive found so far.
     */
    public void parse(java.nio.ByteBuffer buf) throws SipException {
        // flip makes the range 0..position readable, so buf must come straight from a read and not
        // already be flipped.
        buf.flip();
        int n = buf.remaining();
        ensureRoom(n);
        buf.get(data, end, n);
        end += n;
        buf.clear();

        // One chunk may hold several messages, so parsing repeats until parseNext reports that it
        // needs more bytes.
        while (parseNext()) {
        }
        // Once everything is consumed the indices go back to 0, so later chunks start at the front
        // and seldom need compaction.
        if (start == end) {
            start = end = 0;
        }
    }

    private void ensureRoom(int n) {
        if (end + n <= data.length) {
            return;
        }
        // E.g. length 8, start 5, end 8, n 4: the 3 unread bytes plus 4 new ones fit, so they move
        // to the front of the same array, giving start 0 and end 3. With n 6 a new array of
        // max(16, 9) = 16 bytes is used.
        int used = end - start;
        byte[] target = (used + n <= data.length) ? data : new byte[Math.max(data.length * 2, used + n)];
        System.arraycopy(data, start, target, 0, used);
        data = target;
        start = 0;
        end = used;
    }

    /**
     * Handles one item at the front of the pending bytes; false when more bytes are needed.
     */
    private boolean parseNext() throws SipException {
        if (start == end) {
            return false;
        }
        // keep-alive: CRLF (or a bare LF) before any message
        if (data[start] == '\r') {
            if (start + 1 == end) {
                return false;
            }
            if (data[start + 1] != '\n') {
                throw new SipException("CR without LF outside a SIP message");
            }
            start += 2;
            listener.parsedKeepAlive();
            return true;
        }
        if (data[start] == '\n') {
            start++;
            listener.parsedKeepAlive();
            return true;
        }

        // find the empty line that ends the headers, checking the header line lengths
        int lineStart = start;
        int headersEnd = -1;
        for (int i = start; i < end; i++) {
            if (data[i] != '\n') {
                continue;
            }
            int lineLength = i - lineStart;
            if (lineLength > maxSipHeaderLength) {
                throw new SipException("SIP header line longer than " + maxSipHeaderLength);
            }
            // An empty line is a bare LF or a CR LF. E.g. "A\r\n\r\n" read from 0 has LFs at 2 and
            // 4; the second line has length 1 and holds only a CR, so headersEnd is 5.
            if (lineLength == 0 || (lineLength == 1 && data[lineStart] == '\r')) {
                headersEnd = i + 1;
                break;
            }
            lineStart = i + 1;
        }
        if (headersEnd == -1) {
            // The unfinished last line is checked too, so a stream that never sends an LF is
            // rejected once it passes the limit instead of being buffered without end.
            if (end - lineStart > maxSipHeaderLength) {
                throw new SipException("SIP header line longer than " + maxSipHeaderLength);
            }
            return false;
        }

        int contentLength = findContentLength(start, headersEnd);
        // Keeps the int sum below from overflowing.
        if (contentLength > Integer.MAX_VALUE - (headersEnd - start)) {
            throw new SipException("Illegal Content-Length: " + contentLength);
        }
        int total = headersEnd - start + contentLength;
        // The body has not fully arrived; the headers are scanned again on the next call.
        if (end - start < total) {
            return false;
        }

        SipMessage message;
        try {
            message = SipMessage.parse(data, start, total);
        } catch (IOException e) {
            throw new SipException("can't parse message: " + e.getMessage());
        }
        // start moves before the listener runs, so the message counts as consumed even if the
        // listener throws.
        start += total;
        listener.parsedMessage(message);
        return true;
    }

    /**
     * Reads Content-Length (or its compact form "l") from the header lines in data[from..to); 0
     * when it is absent.
     */
    private int findContentLength(int from, int to) throws SipException {
        int lineStart = from;
        for (int i = from; i < to; i++) {
            if (data[i] != '\n') {
                continue;
            }
            // ISO-8859-1 maps each byte to one char, and the trims that follow remove the CR left
            // at the end of the line.
            String line = new String(data, lineStart, i - lineStart, java.nio.charset.StandardCharsets.ISO_8859_1);
            lineStart = i + 1;
            int colon = line.indexOf(':');
            if (colon == -1) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            // The first Content-Length line found wins. A negative or non-numeric value throws the
            // same SipException.
            if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("l")) {
                String value = line.substring(colon + 1).trim();
                try {
                    int len = Integer.parseInt(value);
                    if (len < 0) {
                        throw new NumberFormatException();
                    }
                    return len;
                } catch (NumberFormatException e) {
                    throw new SipException("Illegal Content-Length: " + value);
                }
            }
        }
        return 0;
    }
}
