/*
 * Decodes base64 lazily. read calls fill to pull one group of up to four alphabet characters from
 * the wrapped stream. It keeps the up to three bytes that group yields in decoded and hands them
 * out one at a time. The array read and the static decode both build on this single-byte read.
 */
package com.oblezo.mvutil.base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes that the base64 text (RFC 2045 alphabet) of the underlying stream encodes.
 * Characters outside the alphabet, such as line breaks, are skipped; '=' ends the data.
 */
public class Base64DecoderStream extends FilterInputStream {

    private final byte[] decoded = new byte[3];
    private int decodedSize;
    /**
     * decodedPos indexes the next byte of decoded to return; when it reaches decodedSize, fill is
     * called.
     */
    private int decodedPos;
    /**
     * Set once end of input or '=' is seen. Later fill calls then return false at once, so nothing
     * after a padding character is ever decoded.
     */
    private boolean ended;

    public Base64DecoderStream(InputStream in) {
        super(in);
    }

    /** Decodes base64 text held in a byte array. */
    public static byte[] decode(byte[] data) {
        Base64DecoderStream decoder = new Base64DecoderStream(new java.io.ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = decoder.read()) >= 0) {
                out.write(b);
            }
        } catch (IOException e) {
            // a byte array stream does not throw
        }
        return out.toByteArray();
    }

    @Override
    public int read() throws IOException {
        if (decodedPos == decodedSize && !fill()) {
            return -1;
        }
        return decoded[decodedPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        // Returns -1 only when nothing was read for a non-empty request; a zero length returns 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public int available() throws IOException {
        // An estimate: each pending input character, skipped ones included, counts as three
        // quarters of a byte.
        return (decodedSize - decodedPos) + in.available() * 3 / 4;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /** Decodes the next group of up to four characters; false at the end of the data. */
    private boolean fill() throws IOException {
        decodedPos = decodedSize = 0;
        if (ended) {
            return false;
        }
        int bits = 0, count = 0;
        while (count < 4) {
            int c = in.read();
            if (c < 0 || c == '=') {
                ended = true;
                break;
            }
            int v = value(c);
            if (v < 0) {
                continue;
            }
            bits = bits << 6 | v;
            count++;
        }
        // A single leftover character holds only 6 bits, less than one byte, so it yields nothing.
        if (count < 2) {
            return false;
        }
        bits <<= 6 * (4 - count);
        decoded[0] = (byte) (bits >> 16);
        decoded[1] = (byte) (bits >> 8);
        decoded[2] = (byte) bits;
        // Example: "TWE=" gives T=19, W=22 and E=4, then '=' stops with count 3. The bits are
        // shifted left by 6 once, and decodedSize 2 gives the bytes "Ma".
        decodedSize = count - 1;
        return true;
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }
}
